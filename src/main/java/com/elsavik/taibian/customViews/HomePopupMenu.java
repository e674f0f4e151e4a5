/*
 * A slide-in side menu that show() attaches full-screen to the hosting Activity's decor view. On
 * the first layout with changed bounds it sizes the content panel to 70% of its width, parks the
 * panel off-screen to the left and animates it in. A single touch listener on the inflated root
 * handles the whole gesture. A tap on the list picks a row by its y position, a release right of
 * the panel or a drag beyond 40% of the panel width slides the panel out, and a shorter drag
 * springs it back. Every move goes through updateX, which sets the panel's left margin and fades
 * the dim background in step. When a hide animation ends, the chosen item, if any, is reported and
 * the view removes itself.
 */
package com.elsavik.taibian.customViews;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuCellItem;
import com.elsavik.taibian.enums.HomePopupMenuId;
import com.elsavik.taibian.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class HomePopupMenu extends FrameLayout implements View.OnTouchListener {

    private View backgroundView;
    private View contentView;
    private View headerView;
    private ImageView appLogoIV;
    private LinearLayout linearLayout;

    /**
     * Set on the first layout so the slide-in runs once per instance; it is never cleared.
     */
    private boolean isShow;
    /**
     * Set true by hideWithMove and false by panBackAnimation; read when an animation ends to
     * decide whether to report and detach.
     */
    private boolean willDismissed;
    /**
     * Row index from touchUp, or -1 for no selection; read by animationFinished.
     */
    private int mSelectedIndex;
    /**
     * Finger x at ACTION_DOWN, the baseline for the drag offset.
     */
    private float curPosX;
    /**
     * Down position that touchUp compares with the release point to tell a tap from a drag.
     */
    private float mTouchX, mTouchY;
    private boolean isTouchEmpty;
    /**
     * Kept in the same order as the rows added to linearLayout, so a row index from touchUp maps
     * straight to its item.
     */
    private List<MenuCellItem> menuCellItems;

    public interface HomePopupMenuListener {
        void didSelectedWithMenuCell(MenuCellItem menuCellItem);
    }
    public HomePopupMenuListener listener;

    public HomePopupMenu(Context context) {
        super(context);
        initViews(context);
    }

    public HomePopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomePopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View mainView = View.inflate(context, R.layout.view_home_popup_menu, null);
        addView(mainView);
        //statusBar
        View statusBarView = mainView.findViewById(R.id.status_bar);
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) statusBarView.getLayoutParams();
        params.height = statusBarHeight;
        statusBarView.setLayoutParams(params);

        // Looking up from this view works because mainView has already been added as a child.
        backgroundView = findViewById(R.id.background_view);
        contentView = findViewById(R.id.content_view);
        headerView = findViewById(R.id.header_view);
        appLogoIV = findViewById(R.id.app_logo_iv);
        linearLayout = this.findViewById(R.id.list_table_view);
        //logo
        String language = context.getString(R.string.language);
        int logoId = 0;
        // Only an exact "cn" value picks the Chinese logo; every other language string gets the
        // English one.
        if (language.equals("cn")) {
            logoId = R.mipmap.img_logo_cn;
        } else {
            logoId = R.mipmap.img_logo_en;
        }
        appLogoIV.setImageResource(logoId);

        // The rows get no click listeners of their own, so selection is computed from touch
        // coordinates in onTouch.
        mainView.setOnTouchListener(this);

        initData();
    }

    /**
     * Builds six items in a fixed order. That order is both the row order on screen and the index
     * order touchUp relies on.
     */
    private void initData() {
        //bluetooth
        MenuCellItem bluetoothItem = new MenuCellItem();
        bluetoothItem.menuId = HomePopupMenuId.MenuIdBluetooth.getCode();
        bluetoothItem.logoId = R.mipmap.icon_bluetooth_management;
        bluetoothItem.selectedLogoId = R.mipmap.icon_bluetooth_management;
        bluetoothItem.title = getContext().getString(R.string.bluetooth_management);
        //update
        MenuCellItem vehicleItem = new MenuCellItem();
        vehicleItem.menuId = HomePopupMenuId.MenuIdUpdate.getCode();
        vehicleItem.logoId = R.mipmap.icon_upgrade_management;
        vehicleItem.selectedLogoId = R.mipmap.icon_upgrade_management;
        vehicleItem.title = getContext().getString(R.string.update_management);
        //check
        MenuCellItem checkItem = new MenuCellItem();
        checkItem.menuId = HomePopupMenuId.MenuIdCheck.getCode();
        checkItem.logoId = R.mipmap.icon_vehicle_search;
        checkItem.selectedLogoId = R.mipmap.icon_vehicle_search_press;
        checkItem.title = getContext().getString(R.string.vehicle_query);
        //setting
        MenuCellItem settingItem = new MenuCellItem();
        settingItem.menuId = HomePopupMenuId.MenuIdSetting.getCode();
        settingItem.logoId = R.mipmap.icon_system_setting;
        settingItem.selectedLogoId = R.mipmap.icon_system_setting_press;
        settingItem.title = getContext().getString(R.string.system_setting);
        //help
        MenuCellItem helpItem = new MenuCellItem();
        helpItem.menuId = HomePopupMenuId.MenuIdHelp.getCode();
        helpItem.logoId = R.mipmap.icon_help;
        helpItem.selectedLogoId = R.mipmap.icon_help_press;
        helpItem.title = getContext().getString(R.string.help);
        //about
        MenuCellItem aboutItem = new MenuCellItem();
        aboutItem.menuId = HomePopupMenuId.MenuIdAbout.getCode();
        aboutItem.logoId = R.mipmap.icon_about;
        aboutItem.selectedLogoId = R.mipmap.icon_about_press;
        aboutItem.title = getContext().getString(R.string.about);

        List<MenuCellItem> items = new ArrayList<>();
        items.add(bluetoothItem);
        items.add(vehicleItem);
        items.add(checkItem);
        items.add(settingItem);
        items.add(helpItem);
        items.add(aboutItem);

        setupItems(items);
        menuCellItems = items;
    }

    private void setupItems(List<MenuCellItem> menuCellItems) {
        for (int i = 0; i < menuCellItems.size(); i++) {
            MenuCellItem menuCellItem = menuCellItems.get(i);
            HomePopupMenuCell menuCell = new HomePopupMenuCell(getContext());
            menuCell.setMenuCellItem(menuCellItem);
            // Row height of 54dp must stay equal to cellHeight in touchUp, or taps map to the
            // wrong item.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dimen.dpToPixel(54));
            menuCell.setLayoutParams(params);
            linearLayout.addView(menuCell);
        }
    }

    /**
     * Casts the context to Activity, so the menu must be built with an Activity context; any other
     * context throws ClassCastException in show and on dismissal.
     */
    private ViewGroup getMainView() {
        Activity activity = (Activity) getContext();
        ViewGroup view = (ViewGroup) activity.getWindow().getDecorView();
        return view;
    }

    /**
     * Example: a width of 1080px gives a panel of 756px, which starts at margin -756 and animates
     * to 0 over 250ms. willDismissed is still false, so the end of this animation does not detach
     * the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && !isShow) {
            isShow = true;
            int showWidth = (int)((right - left) * 0.7);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
            params.width = showWidth;
            params.leftMargin = - showWidth;
            contentView.setLayoutParams(params);
            //右滑显示
            startAnimationWithX(params.leftMargin, 0);
        }
    }

    /**
     * The menu appears only after this attaches it; the resulting layout pass is what triggers the
     * slide-in.
     */
    public void show() {
        ViewGroup mainView = getMainView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        mainView.addView(this);
    }

    /**
     * Animates the margin from movedX to minus the panel width. Example: from -400 with a 756px
     * panel, it goes -400 → -756, then detaches.
     */
    private void hideWithMove(int movedX) {
        willDismissed = true;
        int contentWidth = contentView.getWidth();
        startAnimationWithX(movedX, -contentWidth);
    }

    /**
     * The listener is called before the view is removed from the decor view.
     */
    private void animationFinished() {
        if (mSelectedIndex != -1 && listener != null) {
            MenuCellItem menuCellItem = menuCellItems.get(mSelectedIndex);
            listener.didSelectedWithMenuCell(menuCellItem);
        }
        ViewGroup mainView = getMainView();
        mainView.removeView(this);
    }

    /**
     * Returns true for every event so the whole gesture, including MOVE and UP, keeps coming here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int contentWidth = contentView.getWidth();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            curPosX = x;
            if (x > contentWidth) {
                isTouchEmpty = true;
            } else {
                isTouchEmpty = true;
            }
            mTouchX = x;
            mTouchY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Clamped to 0 or below, so the panel only follows leftward drags; dragging right
            // keeps it fully open.
            float xOffset = Math.min(0, x - curPosX);
            updateX(xOffset);
            Log.d("onTouch","xOffset:" + xOffset);
        }

        // CANCEL runs the same selection and dismissal logic as UP.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (x > contentWidth && isTouchEmpty) {
                mSelectedIndex = -1;
                hideWithMove(0);
            } else {
                mSelectedIndex = touchUp(event);
                if (mSelectedIndex != -1) {
                    hideWithMove(0);
                } else {
                    float xOffset = Math.min(0, x - curPosX);
                    updateX(xOffset);
                    int width = contentView.getWidth();
                    // Example: with a 756px panel the threshold is 302.4px. A drag of -350 slides
                    // out from -350, while a drag of -200 springs back to 0.
                    if (Math.abs(xOffset) > width * 0.4) {
                        hideWithMove((int) xOffset);
                    } else {
                        panBackAnimation((int) xOffset);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Counts as a tap only if the finger moved less than 10dp on both axes. The list is treated as
     * starting directly below the header's height. Example: header 200px and density 3 give cells
     * of 162px, so y=500 maps to (500-200)/162 = index 1. The accepted range is the open interval
     * from 200 to 1172; anything else returns -1.
     */
    private int touchUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float diffX = x - mTouchX;
        float diffY = y - mTouchY;
        if (Math.abs(diffX) < Dimen.dpToPixel(10) && Math.abs(diffY) < Dimen.dpToPixel(10)) {
            int cellHeight = Dimen.dpToPixel(54);
            float listHeight = menuCellItems.size() * cellHeight;
            float headerY = headerView.getHeight();
            if (y > headerY && y < (listHeight + headerY)) {
                int selectedIndex = (int)((y - headerY) / cellHeight);
                Log.d("touchUp","selectedIndex:" + selectedIndex);
                return selectedIndex;
            }
        }

        return -1;
    }

    /**
     * Clears willDismissed so the end of this animation leaves the menu attached.
     */
    private void panBackAnimation(int xOffset) {
        willDismissed = false;
        startAnimationWithX(xOffset,0);
    }

    /**
     * "x" is only a key for reading the animated int back out; no object property is set. Each
     * frame pushes the value through updateX over 250ms, and the end listener detaches the view
     * only for dismissals.
     */
    private void startAnimationWithX(int x0, int x1) {
        String PROPERTY_X = "x";
        PropertyValuesHolder xPropertyValuesHolder =
                PropertyValuesHolder.ofInt(PROPERTY_X, x0, x1);
        ValueAnimator updatePopupAnimator = ValueAnimator.ofPropertyValuesHolder(xPropertyValuesHolder);
        updatePopupAnimator.setDuration(250);
        updatePopupAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int xOffset = Math.round((int) animation.getAnimatedValue(PROPERTY_X));
                updateX(xOffset);
            }
        });
        updatePopupAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (willDismissed) {
                    animationFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        updatePopupAnimator.start();
    }

    /**
     * Background alpha is (width + offset) / width * 0.35, with the numerator truncated to an int.
     * Example: a 756px panel at -378 gives 378/756*0.35 = 0.175; it is 0.35 when fully open and 0
     * when fully hidden.
     */
    private void updateX(float xOffset) {
        //更新背景色
        float width = contentView.getWidth();
        float alpha = (int) (width + xOffset) / width * (float)0.35;
        backgroundView.setAlpha(alpha);

        //更新view
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        // A negative left margin shifts the panel left by that many pixels.
        params.leftMargin = (int) xOffset;
        contentView.setLayoutParams(params);
    }
}
