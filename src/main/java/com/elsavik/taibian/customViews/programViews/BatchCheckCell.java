/*
 * Fills one row of the sensor check table from a CheckSensorInfo. The cell never inflates a layout
 * itself, so its eight TextViews must already be its children, declared in the layout XML that
 * hosts it. setCheckSensorInfo looks them up on first use and then copies each string field into
 * the matching view. The same cell type serves as both the column header row and the data rows.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.CheckSensorInfo;

public class BatchCheckCell extends ConstraintLayout {
    private TextView titleTV;
    private TextView psnTV;
    private TextView batteryTV;
    private TextView barTV;
    private TextView temperatureTV;
    private TextView softTV;
    private TextView indexesTV;
    private TextView hardTV;

    /**
     * Holds the last bound model; nothing in this class reads it back.
     */
    private CheckSensorInfo checkSensorInfo;

    public BatchCheckCell(Context context) {
        super(context);
    }

    public BatchCheckCell(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BatchCheckCell(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Resolves each child only once, because later calls skip any field that is already non-null.
     * If this runs before the children exist, findViewById returns null and the setText calls in
     * setCheckSensorInfo throw.
     */
    private void initViews(){
        if(titleTV == null){
            titleTV = (TextView) findViewById(R.id.cell_title);
        }
        if(psnTV == null){
            psnTV = (TextView) findViewById(R.id.psn_tv);
        }
        if(batteryTV == null){
            batteryTV = (TextView) findViewById(R.id.battery_tv);
        }
        if(barTV == null){
            barTV = (TextView) findViewById(R.id.bar_tv);
        }
        if(temperatureTV == null){
            temperatureTV = (TextView) findViewById(R.id.temperature_tv);
        }
        if(softTV == null){
            softTV = (TextView) findViewById(R.id.soft_tv);
        }
        if(hardTV == null){
            hardTV = (TextView) findViewById(R.id.hard_tv);
        }
        if(indexesTV == null){
            indexesTV = (TextView) findViewById(R.id.index_tv);
        }
    }

    public void setCheckSensorInfo(CheckSensorInfo checkSensorInfo){
        initViews();

        this.checkSensorInfo = checkSensorInfo;

        titleTV.setText(checkSensorInfo.itemId);
        psnTV.setText(checkSensorInfo.psn);
        batteryTV.setText(checkSensorInfo.battery);
        barTV.setText(checkSensorInfo.bar);
        temperatureTV.setText(checkSensorInfo.temperature);
        softTV.setText(checkSensorInfo.softVersion);
        hardTV.setText(checkSensorInfo.hardVersion);
        indexesTV.setText(checkSensorInfo.index);
    }
}
