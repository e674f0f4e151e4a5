/*
 * Renders one programming row: a title, the sensor id and active id, and either a progress view or
 * a status overlay, depending on the bound item's programming step. setActivationInfo binds the
 * row. It caches child views on first use, fills the texts, picks the progress or status layout,
 * then applies colors through setHighlight, which depends on the checked flag and the step.
 * Touches are handled only after setCanTouch(true): pressing highlights the row, and releasing
 * inside reports the bound item to the listener. First-index rows show a menu icon instead, and
 * clicking it opens a popup menu built from SettingManager.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.ProgressView;
import com.elsavik.taibian.customViews.popupMenu.JAPopupMenu;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.enums.ProgramResult;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.SensorProgramProcess;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.DeviceUtil;

import java.util.List;

public class ProgrammingCell extends ConstraintLayout implements View.OnTouchListener, View.OnClickListener {
    private TextView titleTV;
    private TextView idTV;
    private TextView signalTV;
    private ProgressView progressView;
    private ImageView menuIcon;
    private View vLine1;
    private View vLine2;
    private View statusView;
    private ImageView downlogoIV;
    private LinearLayout menuBtn1;

    /**
     * Set only through setCanTouch. While it is false, onTouch returns false and the cell never
     * reports a selection.
     */
    private boolean canTouch;
    /**
     * The last bound item. The helper methods read it, so setActivationInfo must run before any
     * touch, click or highlight handling.
     */
    private ActivationInfo activationInfo;
    public ProgrammingCellListener listener;

    @Override
    public void onClick(View v) {
        // Reacts only to menuBtn1, whose click listener is attached only while a first-index item
        // is bound.
        if (menuBtn1.getId() == v.getId()) {

            Context context = v.getContext();
            JAPopupMenu popupMenu = new JAPopupMenu(context);

            // No popup is shown when the settings return null.
            List<MenuItemInfo> menuItems = SettingManager.getInstance().getMenuItemIDs();
            popupMenu.popupMenuUnit = SettingManager.kUnit_Type_ID;
            popupMenu.popupMenuType = SettingManager.kPopupMenu_Type_Program;

            if (menuItems != null) {
                popupMenu.showAtView(v, menuItems);
            }
        }
    }

    public interface ProgrammingCellListener {
        void didSelectedWithActivationInfo(ActivationInfo activationInfo);
    }

    public ProgrammingCell(Context context) {
        super(context);
    }

    public ProgrammingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgrammingCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each view is looked up once and cached, so later binds skip findViewById. progressView gets
     * its searching text only on that first lookup.
     */
    private void initViews() {

        if (titleTV == null) {
            titleTV = (TextView) findViewById(R.id.cell_title);
        }

        if (idTV == null) {
            idTV = (TextView) findViewById(R.id.cell_id);
        }

        if (signalTV == null) {
            signalTV = (TextView)findViewById(R.id.cell_signal);
        }

        if (menuIcon == null) {
            menuIcon = (ImageView)findViewById(R.id.cell_menu_icon);
        }

        if (vLine1 == null) {
            vLine1 = findViewById(R.id.v_line_1);
        }

        if (vLine2 == null) {
            vLine2 = findViewById(R.id.v_line_2);
        }

        if(downlogoIV == null) {
            downlogoIV = (ImageView)findViewById(R.id.down_logo_id);
        }

        if (menuBtn1 == null) {
            menuBtn1 = (LinearLayout)findViewById(R.id.ll_id);
        }

        if (progressView == null) {
            progressView = (ProgressView)findViewById(R.id.progress_view);
            progressView.setText(getContext().getString(R.string.searching_sensor));
        }

        if (statusView == null) {
            statusView = findViewById(R.id.status_view);
        }
    }

    public void setActivationInfo(ActivationInfo item) {
        // The constructors don't look up child views, so they are resolved on the first bind.
        initViews();

        activationInfo = item;

        String title = item.title;
        titleTV.setText(title);

        // A row with itemId 0 shows id unchanged and leaves signalTV's text untouched. Other rows
        // pass both id and activeId through SettingManager.convertId.
        if (item.itemId == 0) {
            String itemText = item.id;
            idTV.setText(itemText);
        }
        else {
            String inputId = item.id;
            String value = SettingManager.getInstance().convertId(inputId);
            idTV.setText(value);

            String activeId = item.activeId;
            value = SettingManager.getInstance().convertId(activeId);
            signalTV.setText(value);
        }

        // A first-index row trades the signal column for the menu icon. The click listener set
        // here is removed when the same cell is rebound as a non-first row.
        if (item.isFirstIndex) {
            signalTV.setVisibility(View.GONE);
            menuIcon.setVisibility(View.VISIBLE);
            downlogoIV.setVisibility(View.VISIBLE);
            menuBtn1.setOnClickListener(this);
        }
        else {
            signalTV.setVisibility(View.VISIBLE);
            menuIcon.setVisibility(View.GONE);
            downlogoIV.setVisibility(View.GONE);
            menuBtn1.setOnClickListener(null);
        }

        //update UI
        if (item.programmingStep == ProgrammingStep.STEP_SEND_REQUEST) {
            showProgressUI();
            String progressText = progressText();
            progressView.setText(progressText);
        } else if (item.programmingStep == ProgrammingStep.STEP_SEND_PROGRESS) {
            // The text comes from progressText, which depends on the sensor hardware and on
            // sensorProgramProcess.
            String progressText = progressText();
            progressView.setText(progressText);
            showProgressUI();
            progressView.updateProgress(item.progress);
        } else if (item.programmingStep == ProgrammingStep.STEP_SEND_SUCCESS) {
            // isProgrammingFinished is true whenever this branch runs, so a successful row is
            // always reset to show its ids.
            if(isProgrammingFinished()) {
                resetUI();
            }
        } else if (item.programmingStep == ProgrammingStep.STEP_SEND_FAILED) {

            resetUI();
            statusView.setVisibility(View.VISIBLE);

            // setHighlight below replaces this background with the same color: main_color for a
            // checked row, failed_color for an unchecked failed row.
            if (item.checked) {
                statusView.setBackgroundResource(R.color.main_color);
            } else {
                statusView.setBackgroundResource(R.color.failed_color);
            }

            TextView statusTV = (TextView)statusView.findViewById(R.id.status_tv);
            String errorMsg = getErrroMessage();
            statusTV.setText(errorMsg);
        } else if (item.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            // Unlike the failed branch, resetUI is not called here, so the progress and id views
            // keep the visibility left by the previous bind.
            statusView.setVisibility(View.VISIBLE);

            if (item.checked) {
                statusView.setBackgroundResource(R.color.main_color);
            } else {
                statusView.setBackgroundResource(R.color.failed_color);
            }

            TextView statusTV = (TextView)statusView.findViewById(R.id.status_tv);
            String errorMsg = getContext().getString(R.string.user_cancel);
            statusTV.setText(errorMsg);
        }
        else {
            // Any other step, including a null step, falls back to the plain id layout.
            resetUI();
        }

        if (item.checked) {
            setHighlight(true);
        } else {
            setHighlight(false);
        }
    }

    /**
     * Checks the result for NotFindFile first, then maps sensorProgramProcess to a message. On
     * sensor88 hardware the literal codes 1, 6 and 10 are tested before the enum codes, so those
     * literals win if an enum has the same value.
     */
    private String getErrroMessage() {

        int sensorHw = DataManager.getInstance().sensorHw;
        if (DeviceUtil.isSensor88(sensorHw)) {
            if (ProgramResult.NotFindFile.getCode() == activationInfo.result) {
                String errorMessage = getContext().getString(R.string.config_file_error_06);
                return errorMessage;
            }

            int code = activationInfo.sensorProgramProcess;
            if (code == 1) {
                return getContext().getString(R.string.sensor_not_detected);
            } else if (code == 6) {
                return getContext().getString(R.string.program_failed_06);
            } else if (code == 10) {
                return getContext().getString(R.string.sensor_not_detected);
            } else if (code == SensorProgramProcess.ProgramCustomFailed.getCode()) {
                String errorMessage = getContext().getString(R.string.check_encryption_failed);
                return errorMessage;
            } else if (code == SensorProgramProcess.ProgramFailedWithMsg.getCode()) {
                // errMsg is returned unchanged, whatever the caller stored in it.
                return activationInfo.errMsg;
            } else if (code == SensorProgramProcess.ProgramReadSensorBootInfor.getCode()) {
                return getContext().getString(R.string.get_sensor_info_failed_08);
            }

            // Fallback shows the generic failure text with the raw code appended. For example,
            // code 7 gives the programing_failed text followed by (7).
            String errorMessage = String.format("%s(%d)", getContext().getString(R.string.programing_failed), code);
            return errorMessage;
        }

        if (ProgramResult.NotFindFile.getCode() == activationInfo.result) {
            String errorMessage = getContext().getString(R.string.config_file_error_06);
            return errorMessage;
        }

        // Other hardware maps enum codes only, and both search and ID-writing failures read as
        // sensor not detected.
        int code = activationInfo.sensorProgramProcess;
        if (code == SensorProgramProcess.ProgramSearchSensor.getCode()) {
            return getContext().getString(R.string.sensor_not_detected);
        } else if (code == SensorProgramProcess.ProgramWrittingID.getCode()) {
            return getContext().getString(R.string.sensor_not_detected);
        } else if (code == SensorProgramProcess.ProgramCustomFailed.getCode()) {
            String errorMessage = getContext().getString(R.string.check_encryption_failed);
            return errorMessage;
        } else if (code == SensorProgramProcess.ProgramFailedWithMsg.getCode()) {
            return activationInfo.errMsg;
        } else if (code == SensorProgramProcess.ProgramReadSensorBootInfor.getCode()) {
            return getContext().getString(R.string.get_sensor_info_failed_08);
        }

        String errorMessage = String.format("%s(%d)", getContext().getString(R.string.programing_failed), code);
        return errorMessage;
    }

    /**
     * Registers the touch listener on every call, even with false. onTouch then returns false, so
     * the event is not consumed.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
        setOnTouchListener(this);
    }

    /**
     * id and signal are made INVISIBLE rather than GONE, so they keep their layout space while
     * progress is shown.
     */
    private void showProgressUI() {

        statusView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.updateProgress(activationInfo.progress);

        vLine2.setVisibility(View.GONE);
        idTV.setVisibility(View.INVISIBLE);
        signalTV.setVisibility(View.INVISIBLE);
    }

    /**
     * signalTV stays GONE on first-index rows to match the menu-icon layout chosen in
     * setActivationInfo.
     */
    private void resetUI() {

        progressView.setVisibility(View.INVISIBLE);
        idTV.setVisibility(View.VISIBLE);
        signalTV.setVisibility(activationInfo.isFirstIndex ? View.GONE : View.VISIBLE);
        vLine2.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
    }

    private boolean isProgrammingFinished() {

        return activationInfo.programmingStep == ProgrammingStep.STEP_SEND_SUCCESS;
    }

    /**
     * The checked flag wins over the step, so a checked failed row uses main_color. Rows in any
     * other step also fall back to main_color.
     */
    private int getHighlightColorId() {

        int colorId = R.color.main_color;

        if (activationInfo.checked) {
            colorId = R.color.main_color;
        } else if (isProgrammingFinished()) {
            colorId = R.color.highlight_color;
        } else if (activationInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                activationInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            colorId = R.color.failed_color;
        }

        return colorId;
    }

    /**
     * Transparent for rows that are pending or in progress. Success and failed or cancelled rows
     * keep their color even when not highlighted.
     */
    private int getNormalColorId() {

        int colorId = R.color.transparent;
        if (isProgrammingFinished()) {
            colorId = R.color.highlight_color;
        } else if (activationInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                activationInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            colorId = R.color.failed_color;
        }

        return colorId;
    }

    /**
     * Returns a color value, not a resource id, and setHighlight passes it straight to
     * setTextColor. White is used on the colored success and failure backgrounds.
     */
    private int getNormalTextColorId() {

        int colorId = Color.BLACK;
        if (isProgrammingFinished() ||
                activationInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                activationInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            colorId = Color.WHITE;
        }

        return colorId;
    }

    /**
     * A highlighted row uses white text on the highlight color. Otherwise the step-based normal
     * colors apply. Both paths also recolor statusView.
     */
    private void setHighlight(boolean highlight) {

        int highlightColorId = getHighlightColorId();

        int normalColorId = getNormalColorId();
        int normalTextColor = getNormalTextColorId();

        int white = getContext().getResources().getColor(R.color.white);
        int bgColorId;

        if (highlight) {
            bgColorId = highlightColorId;

            setBackgroundResource(highlightColorId);
            statusView.setBackgroundResource(highlightColorId);

            titleTV.setTextColor(white);
            idTV.setTextColor(white);
            signalTV.setTextColor(white);
        } else {
            bgColorId = normalColorId;

            setBackgroundResource(normalColorId);
            statusView.setBackgroundResource(bgColorId);

            titleTV.setTextColor(normalTextColor);
            idTV.setTextColor(normalTextColor);
            signalTV.setTextColor(normalTextColor);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!canTouch) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        int w = v.getWidth();
        int h = v.getHeight();

        // Points on the edge count as outside: with a width of 300, an x of 0 or 300 is outside.
        boolean isOverStep = ( x <= 0 || x >= w || y <= 0 || y >= h );
        int action = event.getAction();
        // Only ACTION_DOWN turns the highlight on. Moving out turns it off, and moving back in
        // does not restore it.
        if (action == MotionEvent.ACTION_DOWN) {
            setHighlight(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setHighlight(false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isOverStep) {
                setHighlight(false);
            }
        }

        // A release inside reports the selection. When the listener is ProgramTableView, it then
        // rebinds every cell, which recomputes the highlight. A release outside reports nothing
        // and triggers no rebind.
        if (action == MotionEvent.ACTION_UP) {
            if (!isOverStep) {
                didSelectedWithCellView(v);
            }
        }
        // Returning true consumes ACTION_DOWN, which Android requires for the later MOVE and UP
        // events to reach this listener.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        if (listener != null) {
            listener.didSelectedWithActivationInfo(activationInfo);
        }
    }

    /**
     * For STEP_SEND_REQUEST this also sets progressView's text directly. Steps other than request
     * and progress give an empty string.
     */
    private String progressText() {

        String text = "";

        if (activationInfo.programmingStep == ProgrammingStep.STEP_SEND_REQUEST) {
            text = getContext().getString(R.string.searching_sensor);
            progressView.setText(getContext().getString(R.string.searching_sensor));
        } else if (activationInfo.programmingStep == ProgrammingStep.STEP_SEND_PROGRESS) {
            int sensorHw = DataManager.getInstance().sensorHw;
            int code = activationInfo.sensorProgramProcess;

            // On sensor88 hardware the literal code 10 selects the ID-writing text. Other hardware
            // uses the ProgramWrittingID enum code instead.
            if (DeviceUtil.isSensor88(sensorHw)) {
                if (code == 10) {
                    text = getContext().getString(R.string.is_being_writting_id);
                }
                else {
                    text = getContext().getString(R.string.is_being_programing);
                }
            }
            else {
                if (code == SensorProgramProcess.ProgramWrittingID.getCode()) {
                    text = getContext().getString(R.string.is_being_writting_id);
                }
                else {
                    text = getContext().getString(R.string.is_being_programing);
                }
            }
        }

        return text;
    }
}
