/*
 * Runs a page that lists a vehicle's tire sensors in a table, draws each tire with a pressure
 * label and a signal animation, and activates the selected sensor over Bluetooth. The views are
 * built only on the first updateUI call. After that, the table rows, tire images, bar labels and
 * signal views stay in parallel order, with table row i+1 matching list position i. An activation
 * sends one frame built from the OEM settings and every table ID, disables the buttons, and waits
 * for a response that updates the row, stores a success under the car code and moves to the next
 * row. A slide-up check-sensor page, popup-menu broadcasts and a stored-data prompt all work on
 * the same table.
 */
package com.elsavik.taibian.customViews.programViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.R;
import com.elsavik.taibian.WebViewActivity;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.AnimteSignal;
import com.elsavik.taibian.customViews.TireImageView;
import com.elsavik.taibian.customViews.TouchButton2;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.BLEActivateResponseInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.enums.ActivateResult;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.managers.UrlsManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.ImpactEffectHelper;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A page that listens to its own table, its two touch buttons, clicks on the tire images and the
 * close event of the check-sensor page.
 */
public class ActivationPage extends JABasePage implements View.OnClickListener, ActivationTableView.ActivationTableViewListener, TouchButton2.TouchButton2Listener, CheckSensorPage.CheckSensorPageListener {
    private ActivationTableView customTableView;
    /**
     * Tire images in table-row order: position i shows row i+1, because row 0 of the table is the
     * header row. The tag of each image is set to this position.
     */
    private List<TireImageView> tireItems = new ArrayList<>();
    /**
     * Pressure labels in the same order as tireItems, so position i shows the bar value of table
     * row i+1.
     */
    private List<TextView> barItems = new ArrayList<>();
    /**
     * Signal animations in the same order as tireItems. For the tire being activated, its signal
     * takes the place of its bar label.
     */
    private List<AnimteSignal> signalItems = new ArrayList<>();

    private TouchButton2 checkButton, activeButton;
    private CheckSensorPage checkSensorPage;
    private TextView appTV, mcuTV, dataTV;

    private View headerView;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private ComposeInfo composeInfo;
    private OEMInfo oemInfo;
    /**
     * True from the moment an activation frame is sent until a response, cancel or reset clears
     * it. It blocks tire taps and page exit, and it controls whether the current signal animates.
     */
    private boolean isActivating;
    /**
     * Stays true until the slide-out animation of the check-sensor page ends, so sensor responses
     * still reach that page while it closes.
     */
    private boolean isInCheckSensorPage;
    private boolean lockNext;

    public ActivationPage(Context context) {
        super(context);

    }

    public ActivationPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivationPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateUI() {
        // isUpdated comes from the base page and makes the views be built once only. The build is
        // posted 100 ms later instead of running inline.
        if (!isUpdated) {
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    initViews(context);
                }
            }, 100);

        }
    }

    /**
     * The saved rows were already merged into the table by initData. If any rows exist for the
     * current car code, the user is asked whether to discard them. An empty car code skips the
     * prompt.
     */
    private void checkDB() {
        oemInfo = DataManager.getInstance().currentOEMInfo;
        if (!TextUtils.isEmpty(oemInfo.car_code)) {
            List<ActivationInfo> dbItems = getDBHelper().getActivationItems(oemInfo.car_code);
            if (dbItems.size() > 0) {
                showAlert();
            }
        }
    }

    /**
     * Builds the page in a fixed order: inflate, collect the tire, bar and signal views, create
     * the table data, then apply the stored data, the car state and the version labels. The
     * collect steps must come before initData, because initData reads those lists through
     * updateTireImages and updateBarTVs.
     */
    private void initViews(Context context) {
        composeInfo = DataManager.getInstance().compseInfo;
        View contentView;
        // Six tires use a second layout with inside and outside rear wheels. Every other count
        // uses the standard layout, whose middle views stay hidden unless there are five tires.
        if (composeInfo.tire_num == 6) {
            contentView = View.inflate(context, R.layout.view_activation_page2, null);
        } else {
            contentView = View.inflate(context, R.layout.view_activation_page, null);
        }
        this.addView(contentView);

        customTableView = contentView.findViewById(R.id.custom_table_view);
        customTableView.tableViewListener = this;

        TireImageView tireLeftTop = contentView.findViewById(R.id.car_tire_left_top);
        TireImageView tireRightTop = contentView.findViewById(R.id.car_tire_right_top);
        tireItems.add(tireLeftTop);
        tireItems.add(tireRightTop);

        // Images are added in the same order as the rows in initData. With six tires that is front
        // left, front right, rear right outside, rear right inside, rear left inside, rear left
        // outside. Changing this order would pair images with the wrong rows.
        if (composeInfo.tire_num == 6) {
            //6t
            TireImageView tireRightBottomOut = contentView.findViewById(R.id.car_tire_right_bottom_out);
            TireImageView tireRightBottom = contentView.findViewById(R.id.car_tire_right_bottom);
            tireItems.add(tireRightBottomOut);
            tireItems.add(tireRightBottom);

            TireImageView tireLeftBottom = contentView.findViewById(R.id.car_tire_left_bottom);
            TireImageView tireLeftBottomOut = contentView.findViewById(R.id.car_tire_left_bottom_out);
            tireItems.add(tireLeftBottom);
            tireItems.add(tireLeftBottomOut);

        } else {
            TireImageView tireRightBottom = contentView.findViewById(R.id.car_tire_right_bottom);
            tireItems.add(tireRightBottom);

            if (composeInfo.tire_num == 4) {
                TireImageView tireLeftBottom = contentView.findViewById(R.id.car_tire_left_bottom);
                tireItems.add(tireLeftBottom);

            }

            // With five tires the middle (spare) tire goes between rear right and rear left,
            // matching the backup_tire row at itemId 4.
            if (composeInfo.tire_num == 5) {
                TireImageView tireMiddleBottom = contentView.findViewById(R.id.car_tire_middle_bottom);
                tireMiddleBottom.setVisibility(VISIBLE);
                tireItems.add(tireMiddleBottom);

                View middleView = contentView.findViewById(R.id.car_middle_footer);
                middleView.setVisibility(VISIBLE);
                TireImageView tireLeftBottom = contentView.findViewById(R.id.car_tire_left_bottom);
                tireItems.add(tireLeftBottom);
            }
        }

        // The tag is the list position, which onClick passes to the table when a tire is tapped.
        for (int i = 0; i < tireItems.size(); i++) {
            TireImageView imageView = tireItems.get(i);
            imageView.setTag(i);
            imageView.setOnClickListener(this);
        }

        checkButton = contentView.findViewById(R.id.check_btn);
        activeButton = contentView.findViewById(R.id.active_btn);
        // Both buttons start enabled. checkCar and activation state changes may disable them
        // afterwards.
        checkButton.setButtonState(ButtonState.STATE_NORMAL);
        activeButton.setButtonState(ButtonState.STATE_NORMAL);
        checkButton.setButtonTitle(context.getString(R.string.check_sensor));
        activeButton.setButtonTitle(context.getString(R.string.activation));
        checkButton.listener = this;
        activeButton.listener = this;

        headerView = contentView.findViewById(R.id.header_container);

        appTV = contentView.findViewById(R.id.app_tv);
        mcuTV = contentView.findViewById(R.id.mcu_tv);
        dataTV = contentView.findViewById(R.id.data_tv);

        initBarItems(contentView);
        initSignalViews(contentView);
        initData();
        checkDB();
        checkCar();
        setupInfoTVs();
    }

    /**
     * Shows the app, MCU firmware and data versions only when board info has been received.
     * Without it the three labels keep their layout text.
     */
    private void setupInfoTVs() {
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        if (boardInfo != null) {
            String appString = "APP:" + CommonUtil.getVersionName(getContext());
            appTV.setText(appString);

            String mcuString = "MCU:" + boardInfo.appVer;
            mcuTV.setText(mcuString);

            String dataString = "Data:" + DataManager.getInstance().getProgramInfo().version_name;
            dataTV.setText(dataString);
        }
    }

    /**
     * A car whose is_open is 0 gets a disabled activate button. The check button is left as it is.
     */
    private void checkCar() {
        ComposeInfo info = DataManager.getInstance().compseInfo;
        CarInfo carInfo = info.carInfo;
        if (carInfo.is_open == 0) {
            activeButton.setButtonState(ButtonState.STATE_DISABLE);
        }
    }

    /**
     * Must add labels in exactly the order tireItems uses. updateBarTVs and
     * updateSignalViewsAtIndex index barItems and signalItems by the same position.
     */
    private void initBarItems(View view) {
        TextView leftTopBar = view.findViewById(R.id.bar_left_top);
        TextView rightTopBar = view.findViewById(R.id.bar_right_top);
        barItems.add(leftTopBar);
        barItems.add(rightTopBar);

        if (composeInfo.tire_num == 6) {
            //6t
            TextView rightBottomOut = view.findViewById(R.id.bar_right_bottom_out);
            TextView rightBottom = view.findViewById(R.id.bar_right_bottom);
            barItems.add(rightBottomOut);
            barItems.add(rightBottom);

            TextView leftBottom = view.findViewById(R.id.bar_left_bottom);
            TextView leftBottomout = view.findViewById(R.id.bar_left_bottom_out);
            barItems.add(leftBottom);
            barItems.add(leftBottomout);

        } else {
            TextView rightBottom = view.findViewById(R.id.bar_right_bottom);
            barItems.add(rightBottom);

            if (composeInfo.tire_num == 4) {
                TextView leftBottom = view.findViewById(R.id.bar_left_bottom);
                barItems.add(leftBottom);
            }

            if (composeInfo.tire_num == 5) {
                TextView middleBottom = view.findViewById(R.id.bar_middle_bottom);
                middleBottom.setVisibility(VISIBLE);
                barItems.add(middleBottom);

                TextView leftBottom = view.findViewById(R.id.bar_left_bottom);
                barItems.add(leftBottom);
            }
        }
    }

    /**
     * Same order as tireItems. isH is set on the inner rear signals for six tires and on the
     * middle signal for five tires.
     */
    private void initSignalViews(View view) {
        AnimteSignal signalLeftTop = view.findViewById(R.id.signal_left_top);
        AnimteSignal signalRightTop = view.findViewById(R.id.signal_right_top);
        signalItems.add(signalLeftTop);
        signalItems.add(signalRightTop);

        if (composeInfo.tire_num == 6) {
            AnimteSignal signalRightBottomOut = view.findViewById(R.id.signal_right_bottom_out);
            AnimteSignal signalRightBottom = view.findViewById(R.id.signal_right_bottom);
            AnimteSignal signalLeftBottom = view.findViewById(R.id.signal_left_bottom);
            AnimteSignal signalLeftBottomOut = view.findViewById(R.id.signal_left_bottom_out);
            signalItems.add(signalRightBottomOut);
            signalItems.add(signalRightBottom);
            signalItems.add(signalLeftBottom);
            signalItems.add(signalLeftBottomOut);

            signalRightBottom.isH = true;
            signalLeftBottom.isH = true;
        } else {
            AnimteSignal signalRightBottom = view.findViewById(R.id.signal_right_bottom);
            signalItems.add(signalRightBottom);

            if (composeInfo.tire_num == 4) {
                AnimteSignal signalLeftBottom = view.findViewById(R.id.signal_left_bottom);
                signalItems.add(signalLeftBottom);

            } else if (composeInfo.tire_num == 5) {
                AnimteSignal signalMiddleBottom = view.findViewById(R.id.signal_middle_bottom);
                signalMiddleBottom.setVisibility(VISIBLE);
                signalMiddleBottom.isH = true;
                signalItems.add(signalMiddleBottom);

                AnimteSignal signalLeftBottom = view.findViewById(R.id.signal_left_bottom);
                signalItems.add(signalLeftBottom);
            }
        }
    }

    /**
     * Creates row 0 as a header that carries the current unit selections, then one row per tire.
     * itemId equals the row position. Exactly one row has isLastIndex, and the front left row
     * starts checked. For example, a five-tire car gets rows 0 to 5, with the spare at itemId 4
     * and rear left at 5.
     */
    private void initData() {
        List<ActivationInfo> tableData = new ArrayList<>();

        ActivationInfo activationInfo = new ActivationInfo();
        activationInfo.title = "";
        activationInfo.id = SettingManager.getInstance().current_menu_id;
        activationInfo.bar = SettingManager.getInstance().getBar();
        activationInfo.hz = "MHz";
        activationInfo.temperature = SettingManager.getInstance().getTemperature();
        activationInfo.battery = getContext().getString(R.string.battery);
        activationInfo.itemId = 0;
        tableData.add(activationInfo);

        ActivationInfo frontLeft = new ActivationInfo();
        frontLeft.itemId = 1;
        frontLeft.title = getContext().getString(R.string.front_left);
        frontLeft.checked = true;
        tableData.add(frontLeft);

        ActivationInfo frontRight = new ActivationInfo();
        frontRight.itemId = 2;
        frontRight.title = getContext().getString(R.string.front_right);
        tableData.add(frontRight);

        if (composeInfo.tire_num == 6) {
            //6t
            ActivationInfo rearRightOut = new ActivationInfo();
            rearRightOut.itemId = 3;
            rearRightOut.title = getContext().getString(R.string.rear_right_outide);
            tableData.add(rearRightOut);

            ActivationInfo rearRight = new ActivationInfo();
            rearRight.itemId = 4;
            rearRight.title = getContext().getString(R.string.rear_right_inside);
            tableData.add(rearRight);

            ActivationInfo rearLeft = new ActivationInfo();
            rearLeft.itemId = 5;
            rearLeft.title = getContext().getString(R.string.rear_left_inside);
            tableData.add(rearLeft);

            ActivationInfo rearLeftOut = new ActivationInfo();
            rearLeftOut.itemId = 6;
            rearLeftOut.title = getContext().getString(R.string.rear_left_outside);
            rearLeftOut.isLastIndex = true;
            tableData.add(rearLeftOut);
        } else {
            ActivationInfo rearRight = new ActivationInfo();
            rearRight.itemId = 3;
            rearRight.title = getContext().getString(R.string.rear_right);
            tableData.add(rearRight);


            if (composeInfo.tire_num == 5) {
                ActivationInfo middleRear = new ActivationInfo();
                middleRear.itemId = 4;
                middleRear.isH = true;
                middleRear.title = getContext().getString(R.string.backup_tire);
                tableData.add(middleRear);
                ActivationInfo rearLeft = new ActivationInfo();
                rearLeft.itemId = 5;
                rearLeft.title = getContext().getString(R.string.rear_left);
                rearLeft.isLastIndex = true;
                tableData.add(rearLeft);
            } else {
                ActivationInfo rearLeft = new ActivationInfo();
                rearLeft.itemId = 4;
                rearLeft.title = getContext().getString(R.string.rear_left);
                rearLeft.isLastIndex = true;
                tableData.add(rearLeft);
            }
        }

        // After the table gets its rows, the tire images and bar labels are refreshed from them.
        // Stored sensor data is then copied over matching rows by itemId.
        customTableView.updateItems(tableData);
        updateTireImages();
        updateBarTVs();
        updateDBData();
    }

    /**
     * Gives tire image i the table row i+1. The header row is skipped, so the table must hold at
     * least tireItems.size() + 1 rows.
     */
    private void updateTireImages() {
        List<ActivationInfo> items = customTableView.getItems();
        for (int i = 0; i < tireItems.size(); i++) {
            TireImageView imageView = tireItems.get(i);
            imageView.setActivationInfo(items.get(i + 1));
        }
    }

    /**
     * For each tire with a non-empty bar value, the value is converted to the chosen unit and the
     * unit text is appended. Labels with no value keep their old text. The label is made visible
     * again, and the signal of the current row's tire is stopped and hidden, which swaps the
     * signal back to the bar label.
     */
    private void updateBarTVs() {
        List<ActivationInfo> items = customTableView.getItems();
        int currentIndex = customTableView.getCurrentIndex();
        String barUnit = SettingManager.getInstance().getBar();
        for (int i = 0; i < barItems.size(); i++) {
            TextView barTV = barItems.get(i);
            barTV.setVisibility(VISIBLE);
            ActivationInfo item = items.get(i + 1);
            if (!TextUtils.isEmpty(item.bar)) {
                String bar = SettingManager.getInstance().convertBar(item.bar);
                String barText = bar + barUnit;
                barTV.setText(barText);
            }

            // currentIndex is a table row, so the matching tire position is currentIndex - 1. For
            // example, row 3 maps to barItems and signalItems position 2.
            if (currentIndex > 0 && ((currentIndex - 1) == i)) {
                AnimteSignal signal = signalItems.get(i);
                signal.stopAnim();
                signal.setVisibility(GONE);
            }
        }
    }

    /**
     * index is a tire position (row - 1). Only that tire's signal is shown and animated, and only
     * while isActivating is true. All other signals are stopped but keep their visibility. The bar
     * label of the current tire is hidden so that its signal shows in the same place.
     */
    private void updateSignalViewsAtIndex(int index) {
        int currentIndex = customTableView.getCurrentIndex();
        for (int i = 0; i < signalItems.size(); i++) {
            AnimteSignal signalView = signalItems.get(i);
            if (index == i && isActivating) {
                signalView.setVisibility(VISIBLE);
                signalView.startAnim();
            } else {
                signalView.stopAnim();
            }

            if (currentIndex > 0 && (currentIndex - 1) == i) {
                TextView barTV = barItems.get(i);
                barTV.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tire selection is locked while an activation is running, so the current row cannot
        // change before the response comes back.
        if (isActivating) {
            return;
        }
        int index = (int) v.getTag();
        customTableView.setTireIndex(index);
    }

    @Override
    public void touchButtonClick(View v) {
        if (v.getId() == checkButton.getId()) {
            showCheckSensorPage();
        } else if (v.getId() == activeButton.getId()) {
            activateTire();
        }

    }

    @Override
    public void didSelectedAtIndex(int index) {
        updateTireImages();
    }

    /**
     * Does nothing if the page is already open. Otherwise it shows the shared shadow and popup
     * container from the base page, adds a full-size page, and slides it up from the page's height
     * while the shadow fades in.
     */
    private void showCheckSensorPage() {
        if (checkSensorPage == null) {
            View shadow = getShadowView();
            shadow.setVisibility(VISIBLE);

            FrameLayout container = getPopupContainer();
            container.setVisibility(VISIBLE);
            checkSensorPage = new CheckSensorPage(getContext());
            FrameLayout.LayoutParams pageParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            checkSensorPage.setLayoutParams(pageParms);
            checkSensorPage.pageListener = this;
            container.addView(checkSensorPage);

            int height = getHeight();
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(checkSensorPage, "translationY", height, 0f);
            ObjectAnimator alpahAnimator = ObjectAnimator.ofFloat(shadow, "alpha", 0f, 1f);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(translationAnimator, alpahAnimator);
            animatorSet.start();
            this.isInCheckSensorPage = true;
        }
    }

    /**
     * The order matters. The frame is sent first, then the row is marked as activating, and
     * updateActivateStatu(true) comes last. isActivating must already be true when the signal
     * views are refreshed, or the signal would not start. A currentIndex of -1 means no row is
     * selected, and nothing is sent.
     */
    private void activateTire() {
        int currentIndex = customTableView.getCurrentIndex();
        if (currentIndex != -1) {
            int wheelIndex = getCurrentWheel();
            sendSensorActivate(wheelIndex);
            customTableView.actviateAtCell(currentIndex);
            updateActivateStatu(true);
        }
    }

    /**
     * Reverses the opening animation. The page is removed, its reference cleared and the flag
     * reset only when the animation ends, so a reopen during the slide-out is still blocked by the
     * non-null checkSensorPage.
     */
    @Override
    public void checkSensorPageClose() {
        int height = getHeight();
        View shadow = getShadowView();
        FrameLayout container = getPopupContainer();

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(checkSensorPage, "translationY", 0f, height);
        ObjectAnimator alpahAnimator = ObjectAnimator.ofFloat(shadow, "alpha", 1f, 0f);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(translationAnimator, alpahAnimator);
        animatorSet.start();
        // The listener is added after start(). This still works because the end callback fires
        // later, on a later frame.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                container.removeView(checkSensorPage);
                checkSensorPage = null;
                shadow.setVisibility(GONE);
                container.setVisibility(GONE);
                isInCheckSensorPage = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the broadcast receiver that was registered on attach, so a detached page no
        // longer changes the shared settings.
        removeNotifications();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addNotifications();
    }

    /**
     * Listens for popup-menu selections sent through the app-local broadcast manager. Each attach
     * creates a new receiver, and the previous one has already been unregistered on detach.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter("kPopupMenuSelectedNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("popup_menu");
                didReceiveNotification(extra);
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Expects a JSON string with integer keys type, unit and index. A missing key, bad JSON or an
     * out-of-range index throws. The exception is caught and ignored, which stops the update at
     * the point where it failed.
     */
    private void didReceiveNotification(String obj) {
        try {
            JSONObject jsonObject = new JSONObject(obj);
            jsonObject.getInt("type");
            int menuTag = jsonObject.getInt("unit");
            int index = jsonObject.getInt("index");

            // unit selects which setting changed, and index picks the entry in that setting's menu
            // list. The chosen title is saved to SettingManager and written into header row 0. The
            // loops only change row 0.
            if (menuTag == SettingManager.kUnit_Type_ID) {
                List<MenuItemInfo> menuItems = SettingManager.getInstance().getMenuItemIDs();
                MenuItemInfo menuItemInfo = menuItems.get(index);
                String menuTitle = menuItemInfo.title;
                SettingManager.getInstance().current_menu_id = menuTitle;
                List<ActivationInfo> items = customTableView.getItems();
                for (int i = 0; i < items.size(); i++) {
                    ActivationInfo info = items.get(i);
                    if (i == 0) {
                        info.id = menuTitle;
                    }
                }

                customTableView.updateItems(items);
            } else if (menuTag == SettingManager.kUnit_Type_BAR) {
                List<MenuItemInfo> menuItems = SettingManager.getInstance().getMenuItemBars();
                MenuItemInfo menuItemInfo = menuItems.get(index);
                String menuTitle = menuItemInfo.title;
                SettingManager.getInstance().setBar(menuTitle);

                List<ActivationInfo> items = customTableView.getItems();
                for (int i = 0; i < items.size(); i++) {
                    ActivationInfo info = items.get(i);
                    if (i == 0) {
                        info.bar = menuTitle;
                    }
                }
                customTableView.updateItems(items);
                // Only a pressure unit change needs the tire labels rewritten, because each label
                // shows the converted bar value plus the unit text.
                updateBarTVs();
            } else if (menuTag == SettingManager.kUnit_Type_TEMPERATURE) {
                List<MenuItemInfo> menuItems = SettingManager.getInstance().getMenuItemTemps();
                MenuItemInfo menuItemInfo = menuItems.get(index);
                String menuTitle = menuItemInfo.title;
                SettingManager.getInstance().setTemperature(menuTitle);

                List<ActivationInfo> items = customTableView.getItems();
                for (int i = 0; i < items.size(); i++) {
                    ActivationInfo info = items.get(i);
                    if (i == 0) {
                        info.temperature = menuTitle;
                    }
                }
                customTableView.updateItems(items);
            }

        } catch (Exception e) {

        }
    }

    private void removeNotifications() {
        // The null check, together with clearing the manager, makes a second detach, or a detach
        // with no earlier attach, a no-op.
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
            this.localBroadcastManager = null;
        }
    }

    private void setMenuButtonsState(ButtonState state) {
        checkButton.setButtonState(state);
        activeButton.setButtonState(state);
    }

    /**
     * Needs at least 17 bytes, or it returns null. Each field is the hex text of fixed byte
     * positions: bytes 6 to 9 form the sensor ID (changed to the OEM ID length), byte 10 the
     * battery, bytes 11 to 12 the pressure and bytes 13 to 14 the temperature. oemInfo must
     * already be loaded, because its frequency is copied.
     */
    public ActivationInfo parseBytes(byte[] bytes) {
        ActivationInfo info = null;
        if (bytes.length >= 17) {
            info = new ActivationInfo();
            String id = "";
            StringBuilder stringBuilder1 = new StringBuilder();
            for (int i = 6; i < 10; i++) {
                String idByte = HexUtil.int2HexZero(bytes[i]);
                stringBuilder1.append(idByte);
            }
            String oemLenID = stringBuilder1.toString();
            String serverLenID = CmdsManager.getInstance().converIdStringToOEMLen(getContext(), oemLenID);
            id = serverLenID;

            String battery = "0";
            StringBuilder stringBuilder2 = new StringBuilder();
            for (int i = 10; i < 11; i++) {
                String batteryByte = HexUtil.int2HexZero(bytes[i]);
                stringBuilder2.append(batteryByte);
            }
            battery = stringBuilder2.toString();

            String bar = "";
            StringBuilder stringBuilder3 = new StringBuilder();
            for (int i = 11; i < 13; i++) {
                String byteString = HexUtil.int2HexZero(bytes[i]);
                stringBuilder3.append(byteString);
            }
            bar = stringBuilder3.toString();

            String temp = "";
            StringBuilder stringBuilder4 = new StringBuilder();
            for (int i = 13; i < 15; i++) {
                String tempByte = HexUtil.int2HexZero(bytes[i]);
                stringBuilder4.append(tempByte);
            }
            temp = stringBuilder4.toString();
            info.id = id;
            info.bar = bar;
            info.hz = oemInfo.frequency;
            info.temperature = temp;
            info.battery = battery;
        }

        return info;
    }

    /**
     * Yes deletes the stored rows for this car and rebuilds the table. No re-applies the stored
     * rows to the current table.
     */
    private void showAlert() {
        Context context = getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();
        alert.setTitle(context.getString(R.string.message));
        alert.setCancelText(context.getString(R.string.no));
        alert.setConfirmText(context.getString(R.string.yes));
        alert.setMessage(context.getString(R.string.delete_data_has_test));

        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                clearDBData();
            }

            @Override
            public void cancelBtnClicked() {
                updateDBData();
            }
        };
    }

    /**
     * Looks up the car by the OEM car code and loads its saved rows. Each table row whose itemId
     * matches a saved row gets its ID, readings and frequency, and is marked successful. Rows with
     * no match keep their values. The table is then redrawn.
     */
    private void updateDBData() {
        this.oemInfo = DataManager.getInstance().currentOEMInfo;
        if (!TextUtils.isEmpty(oemInfo.car_code)) {
            CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(oemInfo.car_code);
            List<ActivationInfo> items = getDBHelper().getActivationItems(carInfo.car_code);
            List<ActivationInfo> preItems = customTableView.getItems();
            for (int i = 0; i < preItems.size(); i++) {
                ActivationInfo preItem = preItems.get(i);
                int itemId = preItem.itemId;
                ActivationInfo dbItem = getActivationInfoFromDB(itemId, items);
                if (dbItem != null) {
                    preItem.id = dbItem.id;
                    preItem.pressureValue = dbItem.pressureValue;
                    preItem.hz = dbItem.hz;
                    preItem.temperatureValue = dbItem.temperatureValue;
                    preItem.voltageValue = dbItem.voltageValue;
                    preItem.tireState = TireState.TIRE_STATE_SUCCESS;
                }
            }

            customTableView.updateItems(preItems);
        }
    }

    /**
     * Deletes the saved rows only when a car code is set, then rebuilds every row from scratch.
     * That rebuild also runs updateDBData, which now finds nothing to merge.
     */
    private void clearDBData() {
        this.oemInfo = DataManager.getInstance().currentOEMInfo;
        if (!TextUtils.isEmpty(oemInfo.car_code)) {
            CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(oemInfo.car_code);
            getDBHelper().deleteItemsByCarCode(carInfo.car_code);
        }
        initData();
    }

    /**
     * Linear search that returns the first saved row with the given itemId, or null when there is
     * none.
     */
    private ActivationInfo getActivationInfoFromDB(int itemId, List<ActivationInfo> items) {
        ActivationInfo activationInfo = null;
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo item = items.get(i);
            if (itemId == item.itemId) {
                activationInfo = item;
                break;
            }
        }
        return activationInfo;
    }


    /**
     * Returns true when any table row, the header included, has exactly this ID.
     */
    private boolean isTestDeviceId(String idString) {
        boolean isTestId = false;
        List<ActivationInfo> items = customTableView.getItems();
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo info = items.get(i);
            if (info.id.equals(idString)) {
                isTestId = true;
                break;
            }
        }
        return isTestId;
    }

    private void showAlert(String message) {
        Context context = getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();
        alert.setTitle(context.getString(R.string.message));
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(message);

        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

    /**
     * Re-enables both buttons and turns every tire row still flagged as activating into a user
     * cancel. The loop starts at 1 so the header row is skipped. The images and labels are then
     * redrawn from the changed rows.
     */
    @Override
    public void reStartUI() {
        super.reStartUI();
        checkButton.setButtonState(ButtonState.STATE_NORMAL);
        activeButton.setButtonState(ButtonState.STATE_NORMAL);
        List<ActivationInfo> items = customTableView.getItems();
        for (int i = 1; i < items.size(); i++) {
            ActivationInfo info = items.get(i);
            if (info.isActivating) {
                info.isActivating = false;
                info.tireState = TireState.TIRE_STATE_USER_CANCEL;
            }
        }
        customTableView.updateItems(items);
        updateTireImages();
        updateBarTVs();
    }

    /**
     * Posts the status change 200 ms later on the main handler. receiveReponseInfo uses this to
     * clear the activating state after the response has been handled.
     */
    private void updateActivateStatuDelay(boolean isActivate) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateActivateStatu(isActivate);
            }
        }, 200);
    }

    /**
     * The single place where isActivating changes. It sets the enabled state of both buttons,
     * refreshes the signal for the current tire position, and tells the hosting listener.
     */
    private void updateActivateStatu(boolean isActivate) {
        this.isActivating = isActivate;
        if (isActivate) {
            checkButton.setButtonState(ButtonState.STATE_DISABLE);
            activeButton.setButtonState(ButtonState.STATE_DISABLE);
        } else {
            checkButton.setButtonState(ButtonState.STATE_NORMAL);
            activeButton.setButtonState(ButtonState.STATE_NORMAL);
        }
        int currentIndex = customTableView.getCurrentIndex();
        if (currentIndex != -1) {
            updateSignalViewsAtIndex(currentIndex - 1);
        }

        if (this.basePageListener != null) {
            this.basePageListener.updateActivateStatu(isActivate);
        }
    }

    /**
     * Hides any loading overlay and leaves the page in its idle state with both buttons enabled.
     */
    public void resetStatus() {
        LoadingHUD.hideLoading(getContext());
        updateActivateStatu(false);
    }

    // Maps the table row to the wheel number expected by the device
    private int getCurrentWheel() {
        // The table row is changed into the zero-based ID slot that getTireIdsHex uses for that
        // wheel. For example, with six tires row 3 (rear right outside) becomes 5, and with five
        // tires row 4 (spare) becomes 4.
        int wheelIndex = customTableView.getCurrentIndex();
        int tireNum = DataManager.getInstance().getTireNum();
        int result = 0;

        // With four tires the rows and slots line up, so row 1 gives 0 and row 4 gives 3.
        if (tireNum == 4) {
            result = wheelIndex - 1;
        } else if (tireNum == 5) {
            // Row 1 keeps result at 0, the first slot. Any row not listed also gives 0.
            if (wheelIndex == 1) {

            } else if (wheelIndex == 2) {
                result = 1;
            } else if (wheelIndex == 3) {
                result = 2;
            } else if (wheelIndex == 4) {
                result = 4;
            } else if (wheelIndex == 5) {
                result = 3;
            }
        } else if (tireNum == 6) {
            if (wheelIndex == 1) {

            } else if (wheelIndex == 2) {
                result = 1;
            } else if (wheelIndex == 3) {
                result = 5;
            } else if (wheelIndex == 4) {
                result = 2;
            } else if (wheelIndex == 5) {
                result = 3;
            } else if (wheelIndex == 6) {
                result = 6;
            }
        }

        return result;
    }

    /**
     * Builds one frame in this order: the fixed header, a fixed length of 35, the first LF send
     * setting, the RF receive setting, the car's wheel count, the wheel slot, the sensor ID
     * length, and seven 4-byte ID slots. SensorIdLength must be an integer string, or parseInt
     * throws before anything is sent.
     */
    private void sendSensorActivate(int wheelIndex) {
        ComposeInfo composeInfo = DataManager.getInstance().compseInfo;
        CarInfo carInfo = composeInfo.carInfo;
        oemInfo = DataManager.getInstance().currentOEMInfo;

        String lf = oemInfo.getFirstLFSendCfg();
        String rf = oemInfo.RfRecCfg;
        int tireNum = carInfo.wheels_count;
        int sensorIdLength = Integer.parseInt(oemInfo.SensorIdLength);

        List<String> headerBytes = BytesHelper.getBytesByString("01,11");
        List<String> contentLengthBytes = BytesHelper.getBytesStringByLen(35, true);
        List<String> lfBytes = BytesHelper.getNumHexs(lf);
        List<String> rfBytes = BytesHelper.getNumHexs(rf);
        List<String> tireNumBytes = BytesHelper.getNumHex(tireNum);
        List<String> tireIndexBytes = BytesHelper.getNumHex(wheelIndex);
        List<String> idLenBytes = BytesHelper.getNumHex(sensorIdLength);

        // Always 28 entries: seven slots of 4 hex bytes, with unused slots filled with zeros.
        List<String> idBytes = getTireIdsHex();

        List<String> allBytes = new ArrayList<>();
        allBytes.addAll(headerBytes);
        allBytes.addAll(contentLengthBytes);
        allBytes.addAll(lfBytes);
        allBytes.addAll(rfBytes);
        allBytes.addAll(tireNumBytes);
        allBytes.addAll(tireIndexBytes);
        allBytes.addAll(idLenBytes);
        allBytes.addAll(idBytes);

        byte[] bs = CmdsManager.getInstance().getBytesByString(allBytes);
        BluetoothControl.getInstance().sendDataToDevice(bs);
        HexUtil.printBytes(bs, "sending aaa");
    }

    /**
     * Puts each tire row's ID into a fixed slot order that differs from the row order. With six
     * tires, slots 3 and 4 take rows 4 and 5, slot 6 takes row 3, slot 7 takes row 6, and slot 5
     * stays empty. A tire count other than 4, 5 or 6 leaves every slot empty.
     */
    private List<String> getTireIdsHex() {
        List<String> result = new ArrayList<>();
        int tire_num = DataManager.getInstance().compseInfo.tire_num;
        List<ActivationInfo> tableViewItems = customTableView.getItems();
        String firstId = null;
        String secondId = null;
        String thirdId = null;
        String forthId = null;
        String fifthId = null;
        String sixthId = null;
        String seventhId = null;

        if (tire_num == 4) {
            firstId = tableViewItems.get(1).id;
            secondId = tableViewItems.get(2).id;
            thirdId = tableViewItems.get(3).id;
            forthId = tableViewItems.get(4).id;

        } else if (tire_num == 5) {
            firstId = tableViewItems.get(1).id;
            secondId = tableViewItems.get(2).id;
            thirdId = tableViewItems.get(3).id;
            fifthId = tableViewItems.get(4).id;
            forthId = tableViewItems.get(5).id;
        } else if (tire_num == 6) {
            firstId = tableViewItems.get(1).id;
            secondId = tableViewItems.get(2).id;
            sixthId = tableViewItems.get(3).id;
            thirdId = tableViewItems.get(4).id;
            forthId = tableViewItems.get(5).id;
            seventhId = tableViewItems.get(6).id;
        }

        List<String> firstHex = getIdHexs(firstId);
        List<String> secondHex = getIdHexs(secondId);
        List<String> thirdHex = getIdHexs(thirdId);
        List<String> forthHex = getIdHexs(forthId);
        List<String> fifthHex = getIdHexs(fifthId);
        List<String> sixthHex = getIdHexs(sixthId);
        List<String> seventhHex = getIdHexs(seventhId);
        result.addAll(firstHex);
        result.addAll(secondHex);
        result.addAll(thirdHex);
        result.addAll(forthHex);
        result.addAll(fifthHex);
        result.addAll(sixthHex);
        result.addAll(seventhHex);

        return result;
    }

    /**
     * An empty or null ID gives four zero bytes. Otherwise the first 8 characters of the
     * normalized ID are split into pairs, so "1A2B3C4D" gives 1A, 2B, 3C, 4D. A normalized string
     * shorter than 8 characters would make substring throw.
     */
    private List<String> getIdHexs(String id) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(id)) {
            result.add("00");
            result.add("00");
            result.add("00");
            result.add("00");
        } else {
            String idString = CmdsManager.getInstance().getIdString8(id);
            for (int i = 0; i < 4; i++) {
                String hexByte = idString.substring(i * 2, i * 2 + 2);
                result.add(hexByte);
            }
        }
        return result;
    }

    @Override
    public void receiveReponseInfo(BLEReponseInfo info) {
        super.receiveReponseInfo(info);
        // An activation response first schedules the return to idle. It then fills the current row
        // from the parsed response and shows it, using the OEM frequency and ID length.
        if (info.requestCmd.equals("1101")) {
            updateActivateStatuDelay(false);
            BLEActivateResponseInfo activateResponseInfo = new BLEActivateResponseInfo(info.receiveData);
            String idString = "";
            int currentIndex = customTableView.getCurrentIndex();
            ActivationInfo preInfo = null;
            if (currentIndex != -1) {
                // oemInfo was refreshed by sendSensorActivate when the frame was sent, so the
                // response is read with the same OEM settings.
                int sensorLen = Integer.parseInt(oemInfo.SensorIdLength);

                List<ActivationInfo> items = customTableView.getItems();
                ActivationInfo activationInfo = items.get(currentIndex);
                activationInfo.hz = oemInfo.frequency;
                preInfo = activationInfo;

                activationInfo.updateWithActivateResponseInfo(activateResponseInfo, sensorLen);
                customTableView.updateActivationAtIndex(activationInfo, currentIndex);
                idString = activationInfo.id;
            }
            int result = activateResponseInfo.result;
            // On success the row is saved and both the host and this page are told the new ID.
            // This only happens when a car code exists, and the saved row relies on currentIndex
            // not being -1. The table then moves to the next row after 100 ms. A failure plays the
            // failure effect and offers the reason page.
            if (result == ActivateResult.ActivateSuccess.getCode()) {
                ImpactEffectHelper.getInstance().playSuccess();
                String car_code = oemInfo.car_code;
                if (!TextUtils.isEmpty(car_code)) {
                    //save database
                    getDBHelper().insert(preInfo, car_code);

                    if (basePageListener != null) {
                        basePageListener.onUpdateActivateSensorId(preInfo.id, preInfo.itemId);
                    }
                    this.updateActivateSensorId(preInfo.id, preInfo.itemId);
                }
                moveNext(idString);
            } else {
                ImpactEffectHelper.getInstance().playFailed();
                showReasonAlert();
            }
        } else if (info.requestCmd.equals("110E")){
            // Check-sensor responses go only to an open check page. Without it they are dropped.
            if (this.isInCheckSensorPage){
                checkSensorPage.didReceiveData(info);
            }
        }
    }

    @Override
    public boolean canExit() {
        // Leaving is refused while either this page or the open check-sensor page is still
        // activating.
        if (this.isInCheckSensorPage && checkSensorPage.getIsActivating()) {
            return false;
        }
        return !this.isActivating;
    }



    @Override
    public void cancelAction() {
        // With the check page open, the cancel is delegated to that page. Otherwise a fixed cancel
        // frame is sent and the current row is marked as a user cancel. The idle state is restored
        // only when a row is selected.
        if (isInCheckSensorPage) {
            checkSensorPage.cancelActivate();
        } else {
            List<String> data = BytesHelper.getBytesByString("02,11,00,00");
            byte[] bs = CmdsManager.getInstance().getBytesByString(data);
            BluetoothControl.getInstance().sendDataToDevice(bs);
            HexUtil.printBytes(bs, "BLE SEND");
            int currentIndex = customTableView.getCurrentIndex();
            if (currentIndex != -1) {
                List<ActivationInfo> items = customTableView.getItems();
                ActivationInfo activationInfo = items.get(currentIndex);
                activationInfo.activateResult = ActivateResult.ActivateUserCancel.getCode();//cancel
                activationInfo.tireState = TireState.TIRE_STATE_USER_CANCEL;
                activationInfo.isActivating = false;
                customTableView.updateActivationAtIndex(activationInfo, currentIndex);

                updateActivateStatu(false);
            }
        }
    }

    /**
     * index is a table row, so 0 returns the header row's ID and tire rows start at 1. An
     * out-of-range index throws.
     */
    public String getSensorIDAtIndex(int index) {
        List<ActivationInfo> items = customTableView.getItems();
        ActivationInfo activationInfo = items.get(index);
        return activationInfo.id;
    }

    /**
     * Moves the selection after a 100 ms delay, passing the ID that was just activated to the
     * table.
     */
    private void moveNext(String idString) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                customTableView.moveToNext2(idString);
            }
        }, 100);
    }

    /**
     * The cancel side of the dialog is relabeled as "check reason" and opens the help page. The
     * confirm side is labeled cancel and only closes the dialog.
     */
    public void showReasonAlert() {
        String message = getContext().getString(R.string.activation_fails);
        Context context = getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();
        alert.setTitle(context.getString(R.string.message));

        String reasonButtonTitle = context.getString(R.string.check_reason);
        alert.setCancelText(reasonButtonTitle);
        int color = context.getColor(R.color.main_color);
        alert.setCancelColor(color);

        String cancelTitle = context.getString(R.string.cancel);
        alert.setConfirmText(cancelTitle);
        int color2 = context.getColor(R.color.common_dark_color);
        alert.setConfirmColor(color2);

        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {
                showReasonWeb();
            }
        };
    }

    /**
     * Opens the in-app web view with the URL from UrlsManager, passed in the webUrl extra.
     */
    private void showReasonWeb() {
        String url = UrlsManager.getInstance().getTiggerUrl();
        Context context = getContext();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webUrl", url);
        context.startActivity(intent);
    }
}
