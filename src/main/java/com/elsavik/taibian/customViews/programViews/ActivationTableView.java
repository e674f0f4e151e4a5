/*
 * Shows a list of activation entries as a vertical stack of ActivationCell rows inside a card.
 * updateItems stores the list, rebuilds the rows only when their count differs from the list size,
 * then binds each entry to the row at the same position. Selection, activation and value updates
 * all change the shared ActivationInfo objects in place and then rebind every row, and each rebind
 * also hands the same list to SettingManager. Selecting an entry checks only entries whose itemId
 * matches and reports the position minus one to the outer listener, so row 0 never produces a
 * callback.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.Dimen;

import java.util.List;

public class ActivationTableView extends CardView implements ActivationCell.ActivationCellListener {
    public interface ActivationTableViewListener {
        void didSelectedAtIndex(int index);
    }
    /**
     * Receives positions offset by one from the list: the entry at list index 3 is reported as 2.
     */
    public ActivationTableViewListener tableViewListener;

    private List<ActivationInfo> items;
    private LinearLayout linearLayout;

    public ActivationTableView(Context context) {
        super(context);
        initViews(context);
    }

    public ActivationTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivationTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.addView(linearLayout);
    }

    /**
     * The list is kept by reference, not copied. If the row count already equals infos.size(), the
     * existing rows are reused and only rebound; for example 5 rows and 5 entries inflate nothing.
     */
    public void updateItems(List<ActivationInfo> infos) {
        items = infos;

        int cellHeight = Dimen.dpToPixel(44.0f);
        Context context = this.getContext();

        int childCount = linearLayout.getChildCount();

        if (childCount != items.size()) {
            linearLayout.removeAllViews();
            for (int i = 0; i < items.size(); i++) { // count and create
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
                ActivationCell cell = (ActivationCell) View.inflate(context, R.layout.cell_activation, null);

                cell.setLayoutParams(layoutParams);
                cell.listener = this;
                linearLayout.addView(cell);

                // Only rows after the first get setCanTouch(true); row 0 keeps the cell's default.
                if (i > 0) {
                    cell.setCanTouch(true);
                }
            }
        }

        reloadData();
    }

    private void reloadData() {
        for (int i = 0; i < items.size(); i++) { // view bind data
            ActivationInfo info = items.get(i);

            // Assumes one row per entry, which updateItems ensures before the first bind.
            ActivationCell cell = (ActivationCell) linearLayout.getChildAt(i);
            cell.setActivationInfo(info);
        }

        // Hands the very list the rows were bound from to SettingManager, so later in-place edits
        // by this view reach it too.
        SettingManager.getInstance().currentActivationInfos = items;
    }

    public List<ActivationInfo> getItems() {
        return items;
    }

    public void setTireIndex(int index) {
        // Turns a listener-space index back into a list index: 0 selects items.get(1). An index
        // whose +1 reaches items.size() throws.
        ActivationInfo info = items.get(index + 1); //第一行为通常设置，所有需要+1
        didSelectedWithActivationInfo(info);
    }

    /**
     * Returns the first checked entry's position, or -1 when none is checked or the list is empty.
     */
    public int getCurrentIndex() {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                return i;
            }
        }

        return index;
    }

    /**
     * Leaves exactly one entry flagged as activating and resets that entry's values; an
     * out-of-range index clears the flag on every entry.
     */
    public void actviateAtCell(int index) {
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo item = items.get(i);
            if (index == i) {
                item.isActivating = true;
                item.resetValues();

            } else {
                item.isActivating = false;
            }
        }

        reloadData();
    }

    /**
     * Copies fields into the existing entry instead of swapping the object, so the list held by
     * SettingManager sees the new values. An index outside the list changes nothing, but the rows
     * are still rebound.
     */
    public void updateActivationAtIndex(ActivationInfo info, int index) {
        for (int i = 0; i < items.size(); i++) {
            if (index == i) {
                ActivationInfo item = items.get(i);
                item.isActivating = info.isActivating;

                item.id = info.id;
                item.bar = info.bar;
                item.hz = info.hz;
                item.battery = info.battery;
                item.tireState = info.tireState;
                item.temperature = info.temperature;
                item.failedReason = info.failedReason;
            }
        }

        reloadData();
    }

    @Override
    public void didSelectedWithActivationInfo(ActivationInfo info) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo item = items.get(i);
            // Matching is by itemId; if several entries share it, all are checked and index ends
            // on the last one.
            if (item.itemId == info.itemId) {
                item.checked = true;
                index = i;
            } else {
                item.checked = false;
            }
        }

        reloadData();

        // Selecting row 0 updates the checkmarks but sends no callback.
        if ((index - 1) >= 0) {
            if (tableViewListener != null) {
                tableViewListener.didSelectedAtIndex(index - 1);
            }
        }
    }

    public void moveToNext() {
        // With nothing checked, getCurrentIndex gives -1, so this selects row 0; from the last row
        // nothing happens.
        int nextIndex = getCurrentIndex() + 1;
        if (nextIndex < items.size()) {
            ActivationInfo nextInfo = items.get(nextIndex);
            didSelectedWithActivationInfo(nextInfo);
        }
    }

    public void moveToNext2(String id) {
        // If no entry's id equals the argument, nextIndex stays 0 and row 1 is selected. An entry
        // found in the last row selects nothing.
        int nextIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo nextInfo = items.get(i);
            if(nextInfo.id.equals(id)) {
                nextIndex = i;
                break;
            }
        }

        nextIndex = nextIndex + 1;
        if (nextIndex < items.size()) {
            ActivationInfo nextInfo = items.get(nextIndex);
            didSelectedWithActivationInfo(nextInfo);
        }
    }
}
