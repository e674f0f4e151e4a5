/*
 * Shows a popup menu of JAPopupMenuCell rows in a CardView, placed under an anchor view on a
 * full-screen overlay in the activity's decor view. showAtView attaches the overlay, sets the card
 * to the anchor's left edge and width, and passes the items to updateItems. updateItems rebuilds
 * the rows only when the item count changes, then reloadData rebinds every row. Each row carries
 * its index as a tag. When a row reports a tap, didSelectedWithTag packs popupMenuType,
 * popupMenuUnit and that index into JSON, sends it as a local broadcast and removes the overlay.
 * Set the type and unit before the user picks, because they are read only at that moment.
 */
package com.elsavik.taibian.customViews.popupMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.tools.Dimen;

import java.util.List;

import org.json.JSONObject;

public class JAPopupMenu extends FrameLayout implements View.OnTouchListener, JAPopupMenuCell.PopupMenuCellListener {

    private CardView container;
    private LinearLayout linearLayout;
    /**
     * Kept by reference: reloadData binds from it and writes showLine into the caller's
     * MenuItemInfo objects.
     */
    private List<MenuItemInfo> menuItemInfos;
    /**
     * Both are copied unchanged into the broadcast payload and stay 0 if never set.
     */
    public int popupMenuType;
    public int popupMenuUnit;

    public JAPopupMenu(Context context) {
        super(context);
        initViews(context);
    }

    public JAPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JAPopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_popup_menu, null);
        addView(rootView);

        this.container = (CardView) rootView.findViewById(R.id.card_view);
        this.linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_container);

        setOnTouchListener(this);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    private ViewGroup getMainView() {
        return ((ViewGroup) ((Activity)getContext()).getWindow().getDecorView());
    }

    public void showAtView(View view, List<MenuItemInfo> data) {
        ViewGroup viewGroup = getMainView();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // Throws IllegalStateException if the overlay is already attached, so showAtView must not
        // run again before a dismiss.
        viewGroup.addView(this);

        // 计算poput位置
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        int width = view.getWidth();
        // The height wraps the rows, so the card grows with the item count at 50dp per row.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.leftMargin = x;
        containerParams.topMargin = y + view.getHeight();
        container.setLayoutParams(containerParams);
        updateItems(data);
    }

    public void updateItems(List<MenuItemInfo> data) {
        this.menuItemInfos = data;

        Context context = getContext();
        int total = linearLayout.getChildCount();
        // Rows are reused when the count matches: going from 3 items to 3 others keeps the cells
        // and only rebinds them, while 3 to 4 discards all rows and builds 4 new ones. An empty
        // list removes every row.
        if (total != data.size()) {
            linearLayout.removeAllViews();
            // 重新布局
            int height = Dimen.dpToPixel(50);
            for (int i = 0; i < data.size(); i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 1.0f);
                JAPopupMenuCell cell = new JAPopupMenuCell(context);
                cell.setLayoutParams(layoutParams);
                // JAPopupMenuCell returns this tag on tap, and didSelectedWithTag unboxes it as
                // the item index.
                cell.setTag(i);
                cell.listener = this;
                linearLayout.addView(cell);
            }
        }
        reloadData();
    }

    private void reloadData() {
        // Every row but the last gets a divider: with 3 items, rows 0 and 1 get showLine true and
        // row 2 gets false. The cast and getChildAt rely on updateItems having made the child
        // count equal the list size.
        for (int i = 0; i < menuItemInfos.size(); i++) {
            MenuItemInfo item = menuItemInfos.get(i);
            if (i < menuItemInfos.size() - 1) {
                item.showLine = true;
            } else {
                item.showLine = false;
            }
            JAPopupMenuCell cell = (JAPopupMenuCell) linearLayout.getChildAt(i);
            cell.setMenuItemInfo(item);
        }
    }

    private void dismiss() {
        ViewGroup viewGroup = getMainView();
        viewGroup.removeView(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN on the overlay closes it. Returning true keeps every touch from
        // reaching the views beneath.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        return true;
    }

    @Override
    public void didSelectedWithTag(Object tag) {
        // Unboxing relies on the tag being the Integer set in updateItems.
        int index = (int) tag;
        // Receivers get a JSON string with keys type, unit and index in the extra popup_menu, sent
        // under the action kPopupMenuSelectedNotification.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", this.popupMenuType);
            jsonObject.put("unit", this.popupMenuUnit);
            jsonObject.put("index", index);
            String content = jsonObject.toString();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent("kPopupMenuSelectedNotification");
            intent.putExtra("popup_menu", content);
            localBroadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
        }
        // Runs whether or not the broadcast succeeded, so any selection closes the menu.
        dismiss();
    }
}
