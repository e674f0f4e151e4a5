/*
 * Shows a vertical list of programming rows inside a card, one ProgrammingCell per ActivationInfo,
 * and keeps track of which row is checked. updateItems builds or reuses the cells and binds them.
 * After that, the update methods change the checked item's programming state by editing the
 * ActivationInfo objects in place and rebinding the affected cells. A touch on a cell calls back
 * into didSelectedWithActivationInfo, which makes that item the only checked one, rebinds all rows
 * and reports a zero-based index that skips row 0 to tableViewListener. setTireIndex goes the
 * other way, adding one to reach the row.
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
import com.elsavik.taibian.dataModels.ErrorInfo;
import com.elsavik.taibian.enums.FailedReason;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.tools.Dimen;

import java.util.List;

public class ProgramTableView extends CardView implements ProgrammingCell.ProgrammingCellListener {
    /**
     * Same list object passed to updateItems and returned by getItems; the update methods change
     * its elements in place, so callers holding the list see the changes. Row i of linearLayout
     * shows items.get(i).
     */
    private List<ActivationInfo> items;
    private LinearLayout linearLayout;
    /**
     * Receives the selected row index minus one, so row 1 is reported as 0.
     */
    public ProgramTableViewListener tableViewListener;

    public ProgramTableView(Context context) {
        super(context);
        initViews(context);
    }

    public ProgramTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgramTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        addView(linearLayout);
    }

    /**
     * Must be called before any other method here, since they all dereference items. Cells are
     * rebuilt only when the row count changes; with the same count the existing cells are kept and
     * just rebound.
     */
    public void updateItems(List<ActivationInfo> items) {
        this.items = items;

        int height = Dimen.dpToPixel(44.0F);
        Context context = getContext();

        if (linearLayout.getChildCount() != items.size()) {
            linearLayout.removeAllViews();
            for (int i = 0; i < items.size(); ++i) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                // The inflated root is cast directly, so the cell_programming layout's root must
                // be a ProgrammingCell.
                ProgrammingCell cell = (ProgrammingCell) View.inflate(context, R.layout.cell_programming, null);
                cell.setLayoutParams(layoutParams);
                cell.listener = this;
                linearLayout.addView(cell);

                // Row 0 never gets setCanTouch, so it ignores touches and the user cannot select
                // it. Reused cells keep the touch setting they already had.
                if (i > 0)
                    cell.setCanTouch(true);
            }
        }

        reloadData();
    }

    /**
     * Assumes linearLayout has at least items.size() children, which holds after updateItems for
     * the current list size.
     */
    public void reloadData() {
        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo activationInfo = items.get(i);
            ProgrammingCell cell = (ProgrammingCell)linearLayout.getChildAt(i);
            cell.setActivationInfo(activationInfo);
        }
    }

    /**
     * Matches rows by itemId and binds the passed object, not the list's element, to each matching
     * cell. The list itself is not changed.
     */
    public void reloadItem(ActivationInfo activationInfo) {
        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            ProgrammingCell cell = (ProgrammingCell)linearLayout.getChildAt(i);
            if (activationInfo.itemId == item.itemId) {
                cell.setActivationInfo(activationInfo);
            }
        }
    }

    public List<ActivationInfo> getItems() {
        return items;
    }

    /**
     * Adds one to skip row 0, so setTireIndex(0) selects items.get(1). It takes the same path as a
     * touch, so the listener is notified.
     */
    public void setTireIndex(int index) {
        ActivationInfo activationInfo = items.get(index+1);
        didSelectedWithActivationInfo(activationInfo);
    }

    @Override
    public void didSelectedWithActivationInfo(ActivationInfo activationInfo) {

        // Every item whose itemId matches ends up checked and all others unchecked. With no match
        // nothing stays checked and index stays -1.
        int index = -1;
        for (int i = 0; i < items.size(); ++i) {

            ActivationInfo item = items.get(i);
            if (item.itemId == activationInfo.itemId) {
                item.checked = true;
                index = i;
            } else {
                item.checked = false;
            }
        }

        reloadData();

        // Converts the row index to the listener's index, which excludes row 0: a tap on row 3
        // reports 2. Row 0 or no match gives a negative value and no callback.
        index --;
        if (index >= 0) {
            if (tableViewListener != null) {
                tableViewListener.didSelectedAtIndex(index);
            }
        }
    }

    /**
     * Returns the raw row index of the first checked item, without the shift used for
     * didSelectedAtIndex, or -1 when none is checked.
     */
    public int getCurrentIndex() {

        int index = -1;
        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                index = i;
                break;
            }
        }

        return index;
    }

    public ActivationInfo getCheckedItem() {

        ActivationInfo activationInfo = null;
        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                activationInfo = item;
                break;
            }
        }
        return activationInfo;
    }

    /**
     * Uses raw row indices. An index outside the list unchecks every item. The listener is not
     * notified.
     */
    public void setCheckedAtIndex(int targetIndex) {

        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (i == targetIndex) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }
        reloadData();
    }

    /**
     * Only the item at index changes and goes back to the request step. An out-of-range index
     * changes nothing, but the table is still rebound.
     */
    public void updateInputId(String inputId, int index) {

        for (int i = 0; i < items.size(); ++i) {
            if (index == i) {
                ActivationInfo item = items.get(i);
                item.resetValues();
                item.id = inputId;
                item.errorInfo = null;
                item.progress = 0;
                item.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
            }
        }

        reloadData();
    }

    /**
     * Same steps as updateInputId, storing the copied id instead.
     */
    public void updateCopyId(String copyId, int index) {

        for (int i = 0; i < items.size(); ++i) {
            if (index == i) {
                ActivationInfo item = items.get(i);
                item.resetValues();
                item.id = copyId;
                item.errorInfo = null;
                item.progress = 0;
                item.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
            }
        }

        reloadData();
    }

    /**
     * Applies to every checked item, normally the single selected row, and moves it to the failed
     * step so its cell shows the error overlay.
     */
    public void updateFailed(FailedReason failedReason) {

        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                item.failedReason = failedReason;
                item.tireState = TireState.TIRE_STATE_FAILED;
                item.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            }
        }

        reloadData();
    }

    /**
     * Same as updateFailed, but stores the ErrorInfo instead of a FailedReason.
     */
    public void updateErrorInfo(ErrorInfo errorInfo) {

        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                item.errorInfo = errorInfo;
                item.tireState = TireState.TIRE_STATE_FAILED;
                item.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            }
        }
        reloadData();
    }

    /**
     * Rebinds only the checked row's cell instead of calling reloadData, so the other rows are
     * left as they are.
     */
    public void updateProgress(float progress) {

        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                item.progress = progress;
                item.programmingStep = ProgrammingStep.STEP_SEND_PROGRESS;

                ProgrammingCell cell = (ProgrammingCell) linearLayout.getChildAt(i);
                cell.setActivationInfo(item);
            }
        }
    }

    /**
     * Only activeId changes and programmingStep is left alone. Just the checked row is rebound.
     */
    public void updateActiveId(String activeId) {

        for (int i = 0; i < items.size(); ++i) {
            ActivationInfo item = items.get(i);
            if (item.checked) {
                item.activeId = activeId;
                ProgrammingCell cell = (ProgrammingCell) linearLayout.getChildAt(i);
                cell.setActivationInfo(item);
            }
        }
    }

    public interface ProgramTableViewListener {
        void didSelectedAtIndex(int index);
    }
}
