/*
 * Inflates the home navigation bar layout into this FrameLayout and sizes its status-bar spacer to
 * the device status-bar height. Taps on the left, Bluetooth and history items are routed through
 * onClick to a HomeNaviBarListener. Callers drive the rest of the display: the title, whether the
 * divider line shows, the Bluetooth icon for the connection state, and the battery view. Call
 * order matters for the battery view, because a disconnect hides it and each later setBatteryInfo
 * shows it again.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.BatteryInfo;
import com.elsavik.taibian.tools.Dimen;

public class HomeNaviBar extends FrameLayout implements View.OnClickListener {

    private View barLine;
    private View leftBarItem;
    private View bleBarItem;
    private View historyBarItem;

    private TextView titleView;
    private ImageView bleIV;

    /**
     * May stay null; taps are then dropped without error.
     */
    public HomeNaviBarListener listener;
    /**
     * Assigning this field directly does not change the line; only setHiddenBarLine applies it to
     * the view.
     */
    public boolean hiddenBarLine;
    private BatteryInfo batteryInfo;
    private BatteryView batteryView;//电量view

    public interface HomeNaviBarListener {
        void leftButtonClick(View v);
        void historyButtonClick(View v);
        void bleButtonClick(View v);
    }

    /**
     * Dispatches by comparing view ids, so the three items need distinct ids in the layout, or the
     * earlier branch wins. The title also has this listener but matches no branch, so its taps do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == leftBarItem.getId()) {//点击左边按钮
            if (listener != null) {
                listener.leftButtonClick(v);
            }
        } else if (v.getId() == historyBarItem.getId()) {//历史按钮
            if (listener != null) {
                listener.historyButtonClick(v);
            }
        } else if (v.getId() == bleBarItem.getId()) {//蓝牙按钮
            if (listener != null) {
                listener.bleButtonClick(v);
            }
        }
    }

    public HomeNaviBar(Context context) {
        super(context);
        initViews(context);
    }

    public HomeNaviBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeNaviBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View mainView = View.inflate(context, R.layout.view_home_navi_bar, null);
        addView(mainView);
        //statusBar
        View statusBarView = mainView.findViewById(R.id.status_bar);
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        // The cast requires the spacer's parent in the layout to be a ConstraintLayout; any other
        // parent throws ClassCastException here during construction.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) statusBarView.getLayoutParams();
        params.height = statusBarHeight;
        statusBarView.setLayoutParams(params);
        //bar line
        barLine = mainView.findViewById(R.id.bar_line);
        //title
        titleView = mainView.findViewById(R.id.navi_title);
        titleView.setOnClickListener(this);
        //Left bar item
        leftBarItem = mainView.findViewById(R.id.navi_left_item);
        leftBarItem.setOnClickListener(this);
        //ble item
        bleBarItem = mainView.findViewById(R.id.ble_right_item);
        bleBarItem.setOnClickListener(this);
        //history item
        historyBarItem = mainView.findViewById(R.id.history_right_item);
        historyBarItem.setOnClickListener(this);
        //iv
        bleIV = mainView.findViewById(R.id.ble_iv);
        batteryView = mainView.findViewById(R.id.battery_view);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * GONE rather than INVISIBLE, so the line also gives up its space in the layout.
     */
    public void setHiddenBarLine(boolean hiddenBarLine) {
        this.hiddenBarLine = hiddenBarLine;
        if (hiddenBarLine) {
            barLine.setVisibility(GONE);
        } else {
            barLine.setVisibility(VISIBLE);
        }
    }

    /**
     * Connecting only swaps the icon and leaves the battery view as it was. Disconnecting also
     * hides the battery view until setBatteryInfo is called again.
     */
    public void updateBLEConnectStatus(boolean isConnect) {
        int iconId = 0;
        if (isConnect) {
            iconId = R.mipmap.icon_connected;
        } else {
            iconId = R.mipmap.icon_not_connect;
            batteryView.setVisibility(GONE);
        }
        bleIV.setImageResource(iconId);
    }

    /**
     * Makes the battery view visible on every call, even after a disconnect, then hands the data
     * on to it.
     */
    public void setBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
        batteryView.setVisibility(VISIBLE);
        batteryView.setBatteryInfo(batteryInfo);
    }
}
