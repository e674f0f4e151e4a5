/*
 * Displays one ActivationInfo as a row, inflated from a layout whose child views it finds by id.
 * setActivationInfo looks up the children lazily and fills the text, either as stored or
 * formatted, depending on itemId. It then sets colors through setHighlight and shows a status
 * banner for activating or failure states. For itemId 0 it also turns three column areas into
 * buttons that open a JAPopupMenu. setCanTouch enables touch handling, and a tap inside the row
 * reports the bound ActivationInfo to the listener. The color helpers read activationInfo, so
 * setActivationInfo must run before any touch reaches the cell.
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.popupMenu.JAPopupMenu;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.managers.SettingManager;

import java.util.List;

public class ActivationCell extends ConstraintLayout implements View.OnTouchListener, View.OnClickListener {

    private TextView titleTV;
    private TextView idTV;
    private TextView barTV;
    private TextView hzTV;
    private TextView temperatureTV;
    private TextView battryTV;
    private View vLine1;
    private View vLine2;
    private View vLine3;
    private View vLine4;
    private View vLine5;
    private View barLine;
    private View statusView;

    /**
     * False by default, so the cell ignores touches until setCanTouch(true) is called.
     */
    private boolean canTouch;

    /**
     * The model bound last. setHighlight, the color helpers and the touch callback all read it.
     */
    private ActivationInfo activationInfo;
    private ImageView downlogoIV1;
    private ImageView downlogoIV2;
    private ImageView downlogoIV3;
    private LinearLayout menuBtn1;
    private LinearLayout menuBtn2;
    private LinearLayout menuBtn3;

    public interface ActivationCellListener {
        void didSelectedWithActivationInfo(ActivationInfo activationInfo);
    }

    public ActivationCellListener listener;

    /**
     * The constructors look up no children; initViews does that on the first bind, once the
     * inflated children exist.
     */
    public ActivationCell(Context context) {
        super(context);
    }

    public ActivationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivationCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each lookup runs only while its field is null, so rebinding the same cell skips
     * findViewById. An id not found stays null and is searched again on the next bind.
     */
    private void initViews() {
        if (this.titleTV == null) {
            this.titleTV = (TextView) findViewById(R.id.cell_title);
        }
        if (this.idTV == null) {
            this.idTV = (TextView) findViewById(R.id.cell_id);
        }
        if (this.barTV == null) {
            this.barTV = (TextView) findViewById(R.id.cell_bar);
        }
        if (this.hzTV == null) {
            this.hzTV = (TextView) findViewById(R.id.cell_hz);
        }
        if (this.temperatureTV == null) {
            this.temperatureTV = (TextView) findViewById(R.id.cell_temperature);
        }
        if (this.battryTV == null) {
            this.battryTV = (TextView) findViewById(R.id.cell_battery);

        }
        if (this.vLine1 == null) {
            this.vLine1 = findViewById(R.id.v_line_1);
        }
        if (this.vLine2 == null) {
            this.vLine2 = findViewById(R.id.v_line_2);
        }
        if (this.vLine3 == null) {
            this.vLine3 = findViewById(R.id.v_line_3);
        }
        if (this.vLine4 == null) {
            this.vLine4 = findViewById(R.id.v_line_4);
        }
        if (this.vLine5 == null) {
            this.vLine5 = findViewById(R.id.v_line_5);
        }
        if (this.barLine == null) {
            this.barLine = findViewById(R.id.bar_line);
        }
        if (this.downlogoIV1 == null) {
            this.downlogoIV1 = (ImageView) findViewById(R.id.down_logo_id);
        }
        if (this.downlogoIV2 == null) {
            this.downlogoIV2 = (ImageView) findViewById(R.id.down_logo_bar);
        }
        if (this.downlogoIV3 == null) {
            this.downlogoIV3 = (ImageView) findViewById(R.id.down_logo_t);
        }
        if (this.menuBtn1 == null) {
            this.menuBtn1 = (LinearLayout) findViewById(R.id.ll_id);
        }
        if (this.menuBtn2 == null) {
            this.menuBtn2 = (LinearLayout) findViewById(R.id.ll_bar);
        }
        if (this.menuBtn3 == null) {
            this.menuBtn3 = (LinearLayout) findViewById(R.id.ll_temperature);
        }
        if (this.statusView == null) {
            this.statusView = findViewById(R.id.status_view);
        }
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        initViews();
        // Stored before setHighlight runs below, because the color helpers read this field.
        this.activationInfo = activationInfo;
        this.titleTV.setText(activationInfo.title);

        // For itemId 0 every field is shown as stored. Other rows pass id through
        // SettingManager.convertId and build the readings with ActivationInfo's formatting
        // getters.
        if (activationInfo.itemId == 0) {
            this.idTV.setText(activationInfo.id);
            this.barTV.setText(activationInfo.bar);
            this.hzTV.setText(activationInfo.hz);
            this.temperatureTV.setText(activationInfo.temperature);
            this.battryTV.setText(activationInfo.battery);
        } else {
            SettingManager settingManager = SettingManager.getInstance();
            String id = settingManager.convertId(activationInfo.id);
            this.idTV.setText(id);
            // When convertId yields null or an empty string, the four readings are cleared and the
            // converted id is shown as is.
            if (TextUtils.isEmpty(id)) {
                this.barTV.setText("");
                this.hzTV.setText("");
                this.temperatureTV.setText("");
                this.battryTV.setText("");
            } else {
                String bar = activationInfo.getPressureString();
                this.barTV.setText(bar);
                String hz = activationInfo.hz;
                this.hzTV.setText(hz);
                String temperature = activationInfo.getTemperatureString();
                this.temperatureTV.setText(temperature);
                String voltage = activationInfo.getVoltageString();
                this.battryTV.setText(voltage);
            }
        }

        // Runs before the status block below, which may set the banner background again, so for
        // activating and failure states that block's color is the one that stays.
        if (activationInfo.checked) {
            setHighlight(true);
        } else {
            setHighlight(false);
        }

        // INVISIBLE keeps the divider's space, so the last row's height matches the others.
        if (activationInfo.isLastIndex) {
            this.barLine.setVisibility(INVISIBLE);
        } else {
            this.barLine.setVisibility(VISIBLE);
        }

        // Click listeners are registered only in this branch, together with the dropdown arrows.
        if (activationInfo.itemId == 0) {
            this.downlogoIV1.setVisibility(VISIBLE);
            this.downlogoIV2.setVisibility(VISIBLE);
            this.downlogoIV3.setVisibility(VISIBLE);
            this.menuBtn1.setOnClickListener(this);
            this.menuBtn2.setOnClickListener(this);
            this.menuBtn3.setOnClickListener(this);
        } else {
            this.downlogoIV1.setVisibility(GONE);
            this.downlogoIV2.setVisibility(GONE);
            this.downlogoIV3.setVisibility(GONE);
        }
        // isActivating takes priority over tireState: the banner reads activating on main_color
        // whatever the state.
        if (this.activationInfo.isActivating) {
            this.statusView.setVisibility(VISIBLE);
            this.statusView.setBackgroundResource(R.color.main_color);
            TextView textView = this.statusView.findViewById(R.id.status_tv);
            textView.setText(getContext().getString(R.string.activating));
        } else {
            // For the three failure states the banner is main_color when checked and failed_color
            // otherwise, the same choice getHighlightColorId makes; only the text differs.
            if (this.activationInfo.tireState == TireState.TIRE_STATE_FAILED) {
                this.statusView.setVisibility(VISIBLE);
                if (activationInfo.checked) {
                    this.statusView.setBackgroundResource(R.color.main_color);
                } else {
                    this.statusView.setBackgroundResource(R.color.failed_color);
                }
                TextView textView = this.statusView.findViewById(R.id.status_tv);
                textView.setText(getContext().getString(R.string.activation_fails));
            } else if (this.activationInfo.tireState == TireState.TIRE_STATE_Double) {
                this.statusView.setVisibility(VISIBLE);
                if (activationInfo.checked) {
                    this.statusView.setBackgroundResource(R.color.main_color);
                } else {
                    this.statusView.setBackgroundResource(R.color.failed_color);
                }
                TextView textView = this.statusView.findViewById(R.id.status_tv);
                textView.setText(getContext().getString(R.string.activation_fails_duplicate));
            } else if (this.activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL) {
                this.statusView.setVisibility(VISIBLE);
                if (activationInfo.checked) {
                    this.statusView.setBackgroundResource(R.color.main_color);
                } else {
                    this.statusView.setBackgroundResource(R.color.failed_color);
                }
                TextView textView = this.statusView.findViewById(R.id.status_tv);
                textView.setText(getContext().getString(R.string.user_cancel));
            } else {
                // Any other state, including success, hides the banner and frees its space.
                this.statusView.setVisibility(GONE);
            }
        }
    }

    /**
     * Registers the listener on every call. With false, onTouch returns false, so the event goes
     * on to the view's normal handling.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
        setOnTouchListener(this);
    }

    /**
     * A checked row always gets main_color. An unchecked row gets highlight_color for success,
     * failed_color for the three failure states, and main_color for anything else. Example:
     * unchecked with TIRE_STATE_USER_CANCEL gives failed_color.
     */
    private int getHighlightColorId() {

        int colorId = R.color.main_color;
        if (activationInfo.checked) {
            colorId = R.color.main_color;
        } else {
            if (this.activationInfo.tireState == TireState.TIRE_STATE_SUCCESS) {
                colorId = R.color.highlight_color;
            } else if (this.activationInfo.tireState == TireState.TIRE_STATE_FAILED
                    || this.activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL
                    || this.activationInfo.tireState == TireState.TIRE_STATE_Double) {
                colorId = R.color.failed_color;
            }
        }

        return colorId;
    }

    /**
     * Same mapping without the checked override and with transparent as the default, so a row in
     * none of the listed states has no background when not highlighted.
     */
    private int getNormalColorId() {
        int colorId = R.color.transparent;;
        if (this.activationInfo.tireState == TireState.TIRE_STATE_SUCCESS) {
            colorId = R.color.highlight_color;
        } else if (this.activationInfo.tireState == TireState.TIRE_STATE_FAILED
        || this.activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL
        || this.activationInfo.tireState == TireState.TIRE_STATE_Double) {
            colorId = R.color.failed_color;
        }

        return colorId;
    }

    /**
     * Returns an ARGB color value, not a resource id: white for the four listed states, which get
     * colored backgrounds, and black otherwise.
     */
    private int getNormalTextColorId() {
        int textColor = Color.BLACK;
        if (this.activationInfo.tireState == TireState.TIRE_STATE_SUCCESS
                || this.activationInfo.tireState == TireState.TIRE_STATE_FAILED
                || this.activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL
                || this.activationInfo.tireState == TireState.TIRE_STATE_Double) {
            textColor = Color.WHITE;
        }
        return textColor;
    }

    /**
     * Highlighted text is always R.color.white; normal text comes from getNormalTextColorId. The
     * banner gets the same background as the row, which the status block in setActivationInfo may
     * then replace.
     */
    private void setHighlight(boolean highlight) {
        int colorId = getHighlightColorId();
        int normalColorId = getNormalColorId();
        Context context = getContext();
        int primaryTextColor = context.getResources().getColor(R.color.white);
        int normalTextColor = getNormalTextColorId();
        if (highlight) {
            setBackgroundResource(colorId);
            this.statusView.setBackgroundResource(colorId);
            this.titleTV.setTextColor(primaryTextColor);
            this.idTV.setTextColor(primaryTextColor);
            this.barTV.setTextColor(primaryTextColor);
            this.hzTV.setTextColor(primaryTextColor);
            this.temperatureTV.setTextColor(primaryTextColor);
            this.battryTV.setTextColor(primaryTextColor);
        } else {
            setBackgroundResource(normalColorId);
            this.statusView.setBackgroundResource(normalColorId);
            this.titleTV.setTextColor(normalTextColor);
            this.idTV.setTextColor(normalTextColor);
            this.barTV.setTextColor(normalTextColor);
            this.hzTV.setTextColor(normalTextColor);
            this.temperatureTV.setTextColor(normalTextColor);
            this.battryTV.setTextColor(normalTextColor);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returns before reading activationInfo, so a disabled cell does nothing on touch.
        if (!canTouch) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        int width = v.getWidth();
        int height = v.getHeight();
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            setHighlight(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setHighlight(false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Bounds are exclusive: x=0 or x=width counts as outside and clears the highlight, and
            // returning inside does not restore it.
            boolean outSide = (x <= 0 || x >= width || y <= 0 || y >= height);
            if (outSide) {
                setHighlight(false);
            }
        }

        // Only the lift point is checked. ACTION_UP does not clear the highlight, so the row keeps
        // its pressed colors until the next bind or cancel.
        if (action == MotionEvent.ACTION_UP && x > 0 && x < width && y > 0 && y < height) {
            // 选中
            didSelectedWithCellView(v);
        }
        return true;
    }

    private void didSelectedWithCellView(View view){
        if (listener != null) {
            listener.didSelectedWithActivationInfo(this.activationInfo);
        }
    }

    /**
     * Each click builds a new JAPopupMenu. The button pressed picks the list and unit from
     * SettingManager; all three use kPopupMenu_Type_Activation. The choice comes back only through
     * the broadcast that JAPopupMenu sends.
     */
    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        JAPopupMenu popupMenu = new JAPopupMenu(context);
        List<MenuItemInfo> data = null;
        // The buttons are matched by id; a click from any other view leaves data null, and no menu
        // is shown.
        if (v.getId() == this.menuBtn1.getId()) {
            SettingManager settingManager = SettingManager.getInstance();
            data = settingManager.getMenuItemIDs();
            popupMenu.popupMenuType = SettingManager.kPopupMenu_Type_Activation;
            popupMenu.popupMenuUnit = SettingManager.kUnit_Type_ID;
        } else if (v.getId() == this.menuBtn2.getId()) {
            SettingManager settingManager = SettingManager.getInstance();
            data = settingManager.getMenuItemBars();
            popupMenu.popupMenuType = SettingManager.kPopupMenu_Type_Activation;
            popupMenu.popupMenuUnit = SettingManager.kUnit_Type_BAR;
        } else if (v.getId() == this.menuBtn3.getId()) {
            SettingManager settingManager = SettingManager.getInstance();
            data = settingManager.getMenuItemTemps();
            popupMenu.popupMenuType = SettingManager.kPopupMenu_Type_Activation;
            popupMenu.popupMenuUnit = SettingManager.kUnit_Type_TEMPERATURE;
        }
        if (data != null) {
            // Anchored to the clicked button, so the menu opens under that column at the button's
            // width.
            popupMenu.showAtView(v, data);
        }
    }
}
