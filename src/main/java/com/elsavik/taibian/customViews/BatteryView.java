/*
 * Shows a battery-level icon with an optional charging overlay. Both are image views in an
 * inflated layout, and both are set from one BatteryInfo.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.BatteryInfo;

public class BatteryView extends FrameLayout {
    private ImageView batteryIV;
    private ImageView chargingIV;

    public BatteryView(Context context) {
        super(context);
        this.initViews(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_battery_view, null);
        this.addView(rootView);
        batteryIV = (ImageView) rootView.findViewById(R.id.battery_iv);
        chargingIV = (ImageView) rootView.findViewById(R.id.charging_iv);
    }

    /**
     * Maps batteryValue 0 to 5 onto icon_bat_0 to icon_bat_5. Any other value leaves resId at 0,
     * which clears the battery image.
     */
    public void setBatteryInfo(BatteryInfo vo) {
        int resId = 0;
        if (vo.batteryValue == 0) {
            resId = R.mipmap.icon_bat_0;
        } else if (vo.batteryValue == 1) {
            resId = R.mipmap.icon_bat_1;
        } else if (vo.batteryValue == 2) {
            resId = R.mipmap.icon_bat_2;
        } else if (vo.batteryValue == 3) {
            resId = R.mipmap.icon_bat_3;
        } else if (vo.batteryValue == 4) {
            resId = R.mipmap.icon_bat_4;
        } else if (vo.batteryValue == 5) {
            resId = R.mipmap.icon_bat_5;
        }

        batteryIV.setImageResource(resId);
        // Only a charging value of exactly 1 shows the overlay. Every other value hides it and
        // removes it from the layout.
        if (vo.charging == 1) {
            chargingIV.setVisibility(View.VISIBLE);
        } else {
            chargingIV.setVisibility(View.GONE);
        }
    }
}
