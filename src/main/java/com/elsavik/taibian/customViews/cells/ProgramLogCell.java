/*
 * Fills its texts from a StatisticInfo and keeps that record, so setEditting and taps refer to it.
 * setEditting reads the record's checked flag, so setStatisticInfo must run first. Either setter
 * finds the child views on first use and registers the cell as its own click handler. The cell
 * never changes the checked flag; the listener gets the record and decides.
 */
package com.elsavik.taibian.customViews.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.StatisticInfo;
import com.elsavik.taibian.tools.TimeUtil;

/**
 * Row of the programming log list (root of cell_program_logs). In edit mode it shows whether the
 * record is checked; a tap goes to the listener.
 */
public class ProgramLogCell extends ConstraintLayout implements View.OnClickListener {

    public ProgramLogCellListener listener;

    private TextView titleTV;
    private TextView contentTV;
    private TextView timeTV;
    private ImageView checkIV;

    /**
     * The record from the last setStatisticInfo; null before the first call.
     */
    private StatisticInfo statisticInfo;

    public ProgramLogCell(Context context) {
        super(context);
    }

    public ProgramLogCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramLogCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children are looked up lazily because the constructors run before they exist.
     */
    private void initViews() {
        // A null titleTV means the lookup has not run yet, so it happens only once per cell.
        if (titleTV == null) {
            titleTV = findViewById(R.id.title_tv);
            contentTV = findViewById(R.id.content_tv);
            timeTV = findViewById(R.id.time_tv);
            checkIV = findViewById(R.id.check_iv);
            setOnClickListener(this);
        }
    }

    public void setStatisticInfo(StatisticInfo info) {
        initViews();
        statisticInfo = info;
        // An OEM record has only the manufacturer in title1.
        if (info.isOEM == 1) {
            titleTV.setText(info.title1);
        } else {
            // Other records join both titles with a space: "A" and "B" show as "A B".
            titleTV.setText(String.format("%s %s", info.title1, info.title2));
        }
        contentTV.setText(info.oem);
        // Shows the time of timeStamp as hours and minutes through TimeUtil.
        timeTV.setText(TimeUtil.getHourAndMin(info.timeStamp));
    }

    public void setEditting(boolean editting) {
        initViews();
        if (editting) {
            checkIV.setVisibility(View.VISIBLE);
            // The icon follows the record's checked flag at the moment of the call, so it must be
            // set again after the flag changes.
            checkIV.setImageResource(statisticInfo.checked ? R.mipmap.button_radio_check : R.mipmap.button_radio);
        } else {
            checkIV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The record goes to the listener instead of a position.
            listener.onCellClick(statisticInfo);
        }
    }

    public interface ProgramLogCellListener {
        void onCellClick(StatisticInfo statisticInfo);
    }
}
