/*
 * Shows a full-screen translucent overlay with a RecyclerView list placed under an anchor view.
 * showAtView attaches the overlay to the activity window's decor view, sizes and positions the
 * list, and hands the items to the adapter. When a row is tapped, the adapter calls back into
 * didSelectedAtIndex, which reports the index and item id to the listener and then removes the
 * overlay. A touch down that reaches the overlay itself also removes it. Both exits go through
 * dismiss, which fires onPopupmenuDismissed, so a selection produces two callbacks in that order.
 */
package com.elsavik.taibian.customViews.popupMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.adapters.PopupMenuAdapter;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.tools.Dimen;

import java.util.List;

public class JACustomPopupMenu extends FrameLayout implements View.OnTouchListener, CellSelectedListener {

    private RecyclerView recyclerView;
    private PopupMenuAdapter adapter;

    /**
     * Holds the inflated layout so showAtView can size and place it; initViews fills it at its end
     * from a local of the same name.
     */
    private View rootView;
    public interface CustomPopupMenuListener {
        public void onSelectedAtIndex(int index, String id);
        public void onPopupmenuDismissed();
    }

    public CustomPopupMenuListener listener;

    public JACustomPopupMenu(Context context) {
        super(context);
        initViews(context);
    }

    public JACustomPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JACustomPopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_popup_list, null);
        addView(rootView);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycle_view);
        adapter = new PopupMenuAdapter(context);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        // Semi-transparent black covers the whole overlay and dims everything behind the list.
        setBackgroundColor(Color.parseColor("#32000000"));
        setOnTouchListener(this);
        this.rootView = rootView;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. Adding to the decor
     * view puts the overlay over the whole window.
     */
    private ViewGroup getMainView() {
        return ((ViewGroup) ((Activity)getContext()).getWindow().getDecorView());
    }

    public void showAtView(View view, List<MenuItemInfo> data) {
        ViewGroup viewGroup = getMainView();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // Call only while the overlay is detached: ViewGroup.addView throws IllegalStateException
        // for a view that already has a parent.
        viewGroup.addView(this);

        // 计算poput位置
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        int offsetY = Dimen.dpToPixel(5);
        y += offsetY;
        // The list gets 60dp per item, capped so it stops 60dp above the screen height. Example:
        // if dpToPixel(5) is 10 and dpToPixel(60) is 120, with 5 items and the anchor at y=1500 on
        // a 1920px screen, y becomes 1510, maxHeight is 1920-1510-120=290, and the list is 290px
        // tall instead of 600.
        int maxHeight = Dimen.screenHeight() - y - Dimen.dpToPixel(60);
        int height = Dimen.dpToPixel(60)*data.size();
        height = Math.min(maxHeight, height);
        int width = view.getWidth();
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
        containerParams.leftMargin = x;
        // The list lines up with the anchor's left edge and width and starts below its bottom
        // edge, plus the 5dp offset added to y.
        containerParams.topMargin = y + view.getHeight();
        rootView.setLayoutParams(containerParams);
        updateItems(data);
    }

    /**
     * Replaces the adapter's items only; the list height set by showAtView is not recomputed.
     */
    public void updateItems(List<MenuItemInfo> data) {
        adapter.updateItems(data);
    }

    private void dismiss() {
        ViewGroup viewGroup = getMainView();
        viewGroup.removeView(this);
        if (this.listener != null) {
            this.listener.onPopupmenuDismissed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN dismisses. Returning true for every action stops touches from reaching
        // the views beneath.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        return true;
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // The index is looked up in the adapter's current items, so it must belong to that list,
        // or get throws IndexOutOfBoundsException.
        List<MenuItemInfo> data = adapter.getItems();
        MenuItemInfo menuItemInfo = data.get(index);

        // 触发回调
        if (this.listener != null) {
            this.listener.onSelectedAtIndex(index, menuItemInfo.id);
        }

        // Runs after the selection callback, so the listener gets onSelectedAtIndex before
        // onPopupmenuDismissed.
        dismiss();
    }
}
