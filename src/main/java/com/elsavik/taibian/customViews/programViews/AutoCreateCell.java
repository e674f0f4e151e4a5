/*
 * Renders one ProgrammingInfo as a row: title, id, psn text, a progress bar while programming
 * runs, and a status banner after a failure or user cancel. Child views are looked up lazily on
 * the first setProgrammingInfo call, so the other methods that touch those views rely on that call
 * having happened. The programming step decides which parts are visible, which message shows, and
 * the background and text colours. The checked flag then picks the highlight or normal colouring.
 * Rows whose itemId is -1 show the raw id with a download icon. Their id area opens a popup menu,
 * and setHighlight leaves their colours unchanged.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.ProgressView;
import com.elsavik.taibian.customViews.popupMenu.JAPopupMenu;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.ProgrammingInfo;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.SensorProgramProcess;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.DateUtil;

import java.util.Date;
import java.util.List;

public class AutoCreateCell extends ConstraintLayout implements View.OnTouchListener, View.OnClickListener {
    public interface AutoCreateCellListener {
        void didSelectedWithProgrammingInfo(ProgrammingInfo info);
    }
    public AutoCreateCellListener listener;

    private ProgrammingInfo programmingInfo;

    private TextView titleTV;
    private TextView idTV;
    private TextView finishedTimeTV;

    private View vLine1;
    private View vLine2;

    private ProgressView progressView;
    private boolean canTouch;
    private View statusView;

    private ImageView downloadIV;
    private LinearLayout menuBtn1;

    public AutoCreateCell(Context context) {
        super(context);
    }

    public AutoCreateCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCreateCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each lookup is null-guarded, so repeated binds search the hierarchy only once. The default
     * progress text is set only on that first lookup.
     */
    private void initViews() {
        if (titleTV == null) {
            titleTV = (TextView)this.findViewById(R.id.cell_title);
        }
        if (idTV == null) {
            idTV = (TextView)this.findViewById(R.id.cell_id);
        }
        if (finishedTimeTV == null) {
            finishedTimeTV = (TextView)this.findViewById(R.id.cell_finished_time);
        }
        if (vLine1 == null) {
            vLine1 = this.findViewById(R.id.v_line_1);
        }
        if (vLine2 == null) {
            vLine2 = this.findViewById(R.id.v_line_2);
        }

        if (downloadIV == null) {
            downloadIV = this.findViewById(R.id.down_logo_id);
        }
        if (menuBtn1 == null) {
            menuBtn1 = this.findViewById(R.id.ll_id);
        }

        if (progressView == null) {
            progressView = this.findViewById(R.id.progress_view);
            progressView.setText(getContext().getString(R.string.is_being_programing));
        }
        if (statusView == null) {
            statusView = this.findViewById(R.id.status_view);
        }
    }

    public void setProgrammingInfo(ProgrammingInfo programmingInfo) {
        initViews();

        this.programmingInfo = programmingInfo;

        titleTV.setText(programmingInfo.title);
        // The -1 rows show the raw id and get the menu click handler; the other rows show the id
        // after SettingManager.convertId and hide the download icon. Both show psn in the time
        // field.
        if (programmingInfo.itemId == -1) {
            downloadIV.setVisibility(View.VISIBLE);
            menuBtn1.setOnClickListener(this);

            String id = programmingInfo.id;
            idTV.setText(id);
            finishedTimeTV.setText(programmingInfo.psn);
        } else {
            finishedTimeTV.setText(programmingInfo.psn);
            downloadIV.setVisibility(View.GONE);

            String id = SettingManager.getInstance().convertId(programmingInfo.id);
            idTV.setText(id);
        }

        // A request step shows the progress bar and the searching text. A progress step also
        // pushes programmingInfo.progress to the bar, which showProgressUI has already done.
        if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_REQUEST) {
            showProgressUI();

            String titleString = progressText();
            progressView.setText(titleString);

        } else if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_PROGRESS) {
            String titleString = progressText();
            progressView.setText(titleString);

            showProgressUI();
            progressView.updateProgress(programmingInfo.progress);
        } else if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_SUCCESS) {
            // The check repeats the branch condition, so a success step always restores the normal
            // layout.
            if (isProgrammingFinished()) {
                resetUI();
            }
        } else if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED) {
            resetUI();
            statusView.setVisibility(View.VISIBLE);

            // setHighlight later overwrites this banner colour on most rows with the same result.
            // Only on -1 rows, where setHighlight returns early, does this colour stay.
            if (programmingInfo.checked) {
                statusView.setBackgroundResource(R.color.main_color);
            } else {
                statusView.setBackgroundResource(R.color.failed_color);
            }

            TextView textView = statusView.findViewById(R.id.status_tv);
            textView.setText(getErrroMessage());
        } else if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            resetUI();
            statusView.setVisibility(View.VISIBLE);

            if (programmingInfo.checked) {
                statusView.setBackgroundResource(R.color.main_color);
            } else {
                statusView.setBackgroundResource(R.color.failed_color);
            }

            TextView textView = statusView.findViewById(R.id.status_tv);
            textView.setText(getContext().getString(R.string.user_cancel));
        } else {
            resetUI();
        }

        // Runs after the step handling so the final background and text colours depend on both the
        // step and the checked flag.
        if (programmingInfo.checked) {
            setHighlight(true);
        } else {
            setHighlight(false);
        }
    }

    private String getTimeString() {
        // psn is read as epoch milliseconds; an empty value yields "", and a non-numeric one makes
        // Long.parseLong throw NumberFormatException.
        if (TextUtils.isEmpty(programmingInfo.psn)) {
            return "";
        }

        long time = Long.parseLong(programmingInfo.psn);

        Date date = new Date(time);
        return DateUtil.getTimeString(date);
    }

    /**
     * The id and time fields use INVISIBLE rather than GONE so the row keeps its layout while the
     * bar covers them.
     */
    private void showProgressUI() {
        progressView.setVisibility(View.VISIBLE);
        progressView.updateProgress(programmingInfo.progress);
        vLine2.setVisibility(View.GONE);
        idTV.setVisibility(View.INVISIBLE);
        finishedTimeTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses showProgressUI and also hides the status banner, so every non-failure step starts
     * with no banner.
     */
    private void resetUI() {
        progressView.setVisibility(View.INVISIBLE);
        idTV.setVisibility(View.VISIBLE);
        finishedTimeTV.setVisibility(View.VISIBLE);
        vLine2.setVisibility(View.VISIBLE);

        statusView.setVisibility(View.GONE);
    }

    private boolean isProgrammingFinished() {
        return (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_SUCCESS);
    }

    public ProgrammingInfo getProgrammingInfo() {
        return programmingInfo;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;

        this.setOnTouchListener(this);
    }

    /**
     * setHighlight asks for this colour only when checked is true, so in practice it returns
     * main_color. The other branches order success before failed or cancelled.
     */
    private @ColorRes int getHighlightColorId() {
        if (programmingInfo.checked) {
            return R.color.main_color;
        } else {
            if (isProgrammingFinished()) { // 编程完成
                return R.color.highlight_color;
            }

            if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                    programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
                return R.color.failed_color;
            }

            return R.color.main_color;
        }
    }

    /**
     * Success gives highlight_color, failure or cancel gives failed_color, and any other step
     * leaves the row transparent.
     */
    private @ColorRes int getNormalColorId() {
        if (isProgrammingFinished()) { // 编程完成
            return R.color.highlight_color;
        }

        if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            return R.color.failed_color;
        } else {
            return R.color.transparent;
        }
    }

    /**
     * Returns colour ints, not resource ids: white text for the coloured success, failure or
     * cancel backgrounds, black otherwise.
     */
    private @ColorInt int getNormalTextColorId() {
        if (isProgrammingFinished() ||
                programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_FAILED ||
                programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_USER_CANCEL) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    private void setHighlight(boolean highlight) {
        // -1 rows keep whatever background and text colours they already have.
        if (programmingInfo.itemId == -1) {
            return;
        }

        int colorResId = getHighlightColorId();
        int normalColorId = getNormalColorId();

        // Resolves the white resource to a colour int, because setTextColor takes a colour, not a
        // resource id.
        int whiteColorId = getContext().getResources().getColor(R.color.white);
        int normalTextColor = getNormalTextColorId();
        // Highlighted rows always get white text whatever the step; unhighlighted rows follow
        // getNormalTextColorId.
        if (highlight) {
            this.setBackgroundResource(colorResId);
            statusView.setBackgroundResource(colorResId);

            titleTV.setTextColor(whiteColorId);
            idTV.setTextColor(whiteColorId);
            finishedTimeTV.setTextColor(whiteColorId);
        } else {
            this.setBackgroundResource(normalColorId);
            statusView.setBackgroundResource(normalColorId);

            titleTV.setTextColor(normalTextColor);
            idTV.setTextColor(normalTextColor);
            finishedTimeTV.setTextColor(normalTextColor);
        }
    }

    private void didSelectedWithCellView(View view) {
        if (listener != null) {
            listener.didSelectedWithProgrammingInfo(programmingInfo);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the id area of -1 rows is given this handler, so other clicks fall through. The
        // popup is built with ContextVal's context rather than the view's.
        if (menuBtn1.getId() == v.getId()) {
            Context context = ContextVal.getContext();
            JAPopupMenu popupMenu = new JAPopupMenu(context);

            List<MenuItemInfo> menuItemIDs = SettingManager.getInstance().getMenuItemIDs();
            // The type and unit are passed through to JAPopupMenu unchanged. The menu is shown only
            // when SettingManager returns a non-null list.
            popupMenu.popupMenuType  = SettingManager.kPopupMenu_Type_Program_AutoCreate;
            popupMenu.popupMenuUnit = SettingManager.kUnit_Type_ID;
            if (menuItemIDs != null) {
                popupMenu.showAtView(v, menuItemIDs);
            }

            return;
        }
    }

    private String getErrroMessage() {
        // Maps the sensorProgramProcess code to a message; ProgramFailedWithMsg returns errMsg
        // unchanged, and any unlisted code uses the generic programming-failed text.
        int errCode = programmingInfo.sensorProgramProcess;
        if (errCode == SensorProgramProcess.ProgramSearchSensor.getCode()) {
            return getContext().getString(R.string.sensor_not_detected);
        } else if (errCode == SensorProgramProcess.ProgramCustomFailed.getCode()){
            return getContext().getString(R.string.programing_failed);
        } else if (errCode == SensorProgramProcess.ProgramFailedWithMsg.getCode()) {
            return programmingInfo.errMsg;
        } else if (errCode == SensorProgramProcess.ProgramReadSensorBootInfor.getCode()) {
            return getContext().getString(R.string.get_sensor_info_failed_08);
        } else {
            return getContext().getString(R.string.programing_failed);
        }
    }

    /**
     * Outside the request and progress steps this returns "". The request branch also sets the
     * bar's text directly, before the caller sets it again.
     */
    private String progressText() {
        String titleString = "";
        if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_REQUEST) {
            titleString = getContext().getString(R.string.searching_sensor);
            progressView.setText(getContext().getString(R.string.searching_sensor));
        } else if (programmingInfo.programmingStep == ProgrammingStep.STEP_SEND_PROGRESS) {
            // While programming runs, a ProgramWrittingID code selects the id-writing text; any
            // other code shows the general programming text.
            if (programmingInfo.sensorProgramProcess == SensorProgramProcess.ProgramWrittingID.getCode()) {
                titleString = getContext().getString(R.string.is_being_writting_id);
            } else {
                titleString = getContext().getString(R.string.is_being_programing);
            }
        }

        return titleString;
    }
}
