/*
 * Shows a sensor ID entry dialog with its own on-screen keypad in place of the system keyboard, so
 * the user can type the ID in decimal or hexadecimal and switch between the two. onCreate builds
 * the views, ties keys A–F and 0 to the current base, and reads the ID length from the current OEM
 * info. Key presses pass through touchButtonClick and insertCh into the EditText, with range
 * checks for each base. A held delete key posts a delayed runnable that starts a CustomTimer,
 * which keeps deleting while isPress stays true. On confirm, getConfirmText converts and pads the
 * entry to the format chosen by the SettingManager hex setting, then hands it to the listener.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.JAImageButton;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.CustomTimer;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InputDialog extends Dialog implements View.OnClickListener, JAImageButton.JAImageButtonListener, JAImageButton.JAImageButtonPressListener {

    /**
     * Callback for the two closing buttons; confirmBtnClicked gets the converted ID and whether
     * the hex setting was on.
     */
    public interface InputDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked(String msg, boolean isRid);
    }

    private TextView titleTV;
    private TextView cancelBtn, confirmBtn;
    /**
     * Optional; each button checks it for null before calling it.
     */
    public InputDialogListener listener;

    /**
     * All sixteen character keys in the order initKeyboards adds them. setCButtonState and
     * testZeroEnable reach keys by position in this list, so that order must not change. The
     * delete key is not in this list.
     */
    private List<JAImageButton> allImageButtons = new ArrayList<>();
    /**
     * The A–F keys, which are enabled only in hex mode.
     */
    private List<JAImageButton> cImageButtons = new ArrayList<>();

    /**
     * Number of hex digits in an ID, parsed from the OEM info. Hex entry is capped at this length,
     * and confirmed hex output is left-padded to it.
     */
    private int maxLengthHex;
    /**
     * Largest decimal value that fits in maxLengthHex hex digits; with a length of 8 it is 16^8 -
     * 1 = 4294967295.
     */
    private long maxLongDec;

    private EditText editText;

    private View checkedButton1, checkedButton2;
    private ImageView checkedLogo1, checkedLogo2;
    private TextView copyBtn;
    private JAImageButton delButton;

    /**
     * 0 means decimal entry and 1 means hex entry.
     */
    private int selectedIndex;

    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected InputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        setCanceledOnTouchOutside(false);
        // The views are only assigned here, so public setters such as setText or setTitle work
        // only after onCreate has run, that is after the first show(). initData runs afterwards,
        // so maxLengthHex is still 0 while initViews selects the base.
        initViews();
        initData();
    }

    private void initViews() {
        titleTV = this.findViewById(R.id.dialog_title);
        cancelBtn = this.findViewById(R.id.btn_cancel);
        confirmBtn = this.findViewById(R.id.btn_agreed);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        checkedButton1 = findViewById(R.id.ll_button1);
        checkedButton2 = findViewById(R.id.ll_button2);
        checkedButton1.setOnClickListener(this);
        checkedButton2.setOnClickListener(this);
        copyBtn = findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(this);
        checkedLogo1 = findViewById(R.id.check_icon1);
        checkedLogo2 = findViewById(R.id.check_icon2);

        editText = findViewById(R.id.edit_text);
        // The EditText keeps focus so the cursor shows where keypad input goes, while
        // disableSystemKeyboard keeps the soft keyboard from appearing.
        editText.requestFocus();
        disableSystemKeyboard(editText);
        initKeyboards();
        // Needs the key lists built by initKeyboards; it starts in the base that matches the
        // output setting.
        setSelectedIndex(isHex() ? 1 : 0);
    }

    private void initData() {
        // Integer.parseInt throws NumberFormatException if SensorIdLength is null or not a plain
        // integer string.
        maxLengthHex = Integer.parseInt(DataManager.getInstance().currentOEMInfo.SensorIdLength);
        maxLongDec = (long) (Math.pow(16, maxLengthHex) - 1);
    }

    public void setText(String msg) {
        editText.setText(msg);
    }

    private void initKeyboards() {
        // Each key gets its three state images and a tag holding the character it inserts;
        // touchButtonClick passes that tag to insertCh.
        JAImageButton tmp = findViewById(R.id.btn_1);
        tmp.normalImgId = R.mipmap.keyboard_1;
        tmp.highlightImgId = R.mipmap.keyboard_1_click;
        tmp.disableImgId = R.mipmap.keyboard_1_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("1");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_2);
        tmp.normalImgId = R.mipmap.keyboard_2;
        tmp.highlightImgId = R.mipmap.keyboard_2_click;
        tmp.disableImgId = R.mipmap.keyboard_2_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("2");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_3);
        tmp.normalImgId = R.mipmap.keyboard_3;
        tmp.highlightImgId = R.mipmap.keyboard_3_click;
        tmp.disableImgId = R.mipmap.keyboard_3_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("3");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_0);
        tmp.normalImgId = R.mipmap.keyboard_0;
        tmp.highlightImgId = R.mipmap.keyboard_0_click;
        tmp.disableImgId = R.mipmap.keyboard_0_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("0");
        allImageButtons.add(tmp);

        // The delete key has no tag and is kept out of allImageButtons. It is the only key given a
        // press listener, so holding it can repeat deletes.
        tmp = findViewById(R.id.btn_del);
        tmp.normalImgId = R.mipmap.keyboard_backspace;
        tmp.highlightImgId = R.mipmap.keyboard_backspace_click;
        tmp.disableImgId = R.mipmap.keyboard_backspace_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        delButton = tmp;
        tmp.listener = this;
        delButton.pressListener = this;

        tmp = findViewById(R.id.btn_4);
        tmp.normalImgId = R.mipmap.keyboard_4;
        tmp.highlightImgId = R.mipmap.keyboard_4_click;
        tmp.disableImgId = R.mipmap.keyboard_4_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("4");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_5);
        tmp.normalImgId = R.mipmap.keyboard_5;
        tmp.highlightImgId = R.mipmap.keyboard_5_click;
        tmp.disableImgId = R.mipmap.keyboard_5_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("5");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_6);
        tmp.normalImgId = R.mipmap.keyboard_6;
        tmp.highlightImgId = R.mipmap.keyboard_6_click;
        tmp.disableImgId = R.mipmap.keyboard_6_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("6");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_a);
        tmp.normalImgId = R.mipmap.keyboard_a;
        tmp.highlightImgId = R.mipmap.keyboard_a_click;
        tmp.disableImgId = R.mipmap.keyboard_a_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("A");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_b);
        tmp.normalImgId = R.mipmap.keyboard_b;
        tmp.highlightImgId = R.mipmap.keyboard_b_click;
        tmp.disableImgId = R.mipmap.keyboard_b_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("B");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_c);
        tmp.normalImgId = R.mipmap.keyboard_c;
        tmp.highlightImgId = R.mipmap.keyboard_c_click;
        tmp.disableImgId = R.mipmap.keyboard_c_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("C");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_7);
        tmp.normalImgId = R.mipmap.keyboard_7;
        tmp.highlightImgId = R.mipmap.keyboard_7_click;
        tmp.disableImgId = R.mipmap.keyboard_7_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("7");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_8);
        tmp.normalImgId = R.mipmap.keyboard_8;
        tmp.highlightImgId = R.mipmap.keyboard_8_click;
        tmp.disableImgId = R.mipmap.keyboard_8_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("8");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_9);
        tmp.normalImgId = R.mipmap.keyboard_9;
        tmp.highlightImgId = R.mipmap.keyboard_9_click;
        tmp.disableImgId = R.mipmap.keyboard_9_click;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("9");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_d);
        tmp.normalImgId = R.mipmap.keyboard_d;
        tmp.highlightImgId = R.mipmap.keyboard_d_click;
        tmp.disableImgId = R.mipmap.keyboard_d_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("D");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_e);
        tmp.normalImgId = R.mipmap.keyboard_e;
        tmp.highlightImgId = R.mipmap.keyboard_e_click;
        tmp.disableImgId = R.mipmap.keyboard_e_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("E");
        allImageButtons.add(tmp);

        tmp = findViewById(R.id.btn_f);
        tmp.normalImgId = R.mipmap.keyboard_f;
        tmp.highlightImgId = R.mipmap.keyboard_f_click;
        tmp.disableImgId = R.mipmap.keyboard_f_invalid;
        tmp.setButtonState(ButtonState.STATE_NORMAL);
        tmp.setTag("F");
        allImageButtons.add(tmp);

        for (int i = 0; i < allImageButtons.size(); i++) {
            JAImageButton imageButton = allImageButtons.get(i);
            imageButton.listener = this;
        }

        /*标记需要被控制的A~F按钮*/
        cImageButtons.add(allImageButtons.get(7));
        cImageButtons.add(allImageButtons.get(8));
        cImageButtons.add(allImageButtons.get(9));
        // Given the insertion order above, positions 7–9 hold A, B, C and positions 13–15 hold D,
        // E, F, while keys 7, 8, 9 sit at positions 10–12.
        cImageButtons.add(allImageButtons.get(13));
        cImageButtons.add(allImageButtons.get(14));
        cImageButtons.add(allImageButtons.get(15));
    }

    /**
     * Applies one state to every A–F key; setSelectedIndex disables them for decimal and enables
     * them for hex.
     */
    public void setCButtonState(ButtonState buttonState) {
        for (int i = 0; i < cImageButtons.size(); i++) {
            JAImageButton imageButton = cImageButtons.get(i);
            imageButton.setButtonState(buttonState);
        }
    }

    public void testZeroEnable() {
        // Position 3 is the 0 key. In decimal mode it is disabled while the field is empty, so a
        // typed decimal number cannot start with 0. Hex mode allows leading zeros.
        JAImageButton tmp = allImageButtons.get(3);
        if (selectedIndex == 0) {
            String card = editText.getText().toString();
            if (card.length() == 0) {
                tmp.setButtonState(ButtonState.STATE_DISABLE);
            } else {
                tmp.setButtonState(ButtonState.STATE_NORMAL);
            }
        } else {
            tmp.setButtonState(ButtonState.STATE_NORMAL);
        }
    }

    public void setSelectedIndex(int index) {
        // The text is read before the base changes so it can be converted from the old base to the
        // new one.
        String card = editText.getText().toString();

        selectedIndex = index;
        if (index == 0) {
            /*十进制*/
            checkedLogo1.setImageResource(R.mipmap.button_radio_check);
            checkedLogo2.setImageResource(R.mipmap.button_radio);
            setCButtonState(ButtonState.STATE_DISABLE);
        } else {
            /*十六进制*/
            checkedLogo1.setImageResource(R.mipmap.button_radio);
            checkedLogo2.setImageResource(R.mipmap.button_radio_check);
            setCButtonState(ButtonState.STATE_NORMAL);
        }
        testZeroEnable();

        // Empty text needs no conversion; only the indicator and the key states change.
        if (TextUtils.isEmpty(card)) {
            return;
        }

        // Selecting the base already in use still converts: reselecting hex parses the hex text as
        // decimal. Any failure, such as Long.parseLong meeting A–F or overflow, clears the field.
        try {
            if (index == 0) {
                /*转化*/
                long lc = HexUtil.hex2Long(card);
                card = "" + lc;
                editText.setText(card);
            } else {
                String tmp = HexUtil.long2Hex(Long.parseLong(card));
                editText.setText(tmp);
            }
            // Places the cursor after the converted text so later key presses append at the end.
            editText.setSelection(editText.getText().toString().length());

        } catch (Exception e) {
            editText.setText("");
        }
    }

    private String getSendID() {
        String card = editText.getText().toString();
        if (selectedIndex == 0) {
            card = HexUtil.long2Hex(Long.parseLong(card));
        }
        int actLength = card.length();
        int nullLength = maxLengthHex - actLength;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < nullLength; i++) {
            stringBuilder.append("0");
        }
        stringBuilder.append(card);

        return stringBuilder.toString();
    }

    public void setTitle(String text) {
        // Null or empty text hides the title row.
        if (!StringUtils.isEmpty(text)) {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(text);
        } else {
            titleTV.setVisibility(View.GONE);
            titleTV.setText(text);
        }
    }

    public void setCancelText(String text) {
        cancelBtn.setText(text);
        cancelBtn.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String text) {
        confirmBtn.setText(text);
    }

    @Override
    public void onClick(View v) {

        // Views are matched by id, so each clickable view needs a distinct id in the layout.
        if (v.getId() == cancelBtn.getId()) {
            if (listener != null) {
                listener.cancelBtnClicked();
            }
            dismiss();
        } else if (v.getId() == confirmBtn.getId()) {
            String tmp = editText.getText().toString();
            // An empty entry shows a prompt for 2000 ms and keeps the dialog open; in decimal mode
            // getConfirmText would otherwise pass an empty string to Long.parseLong.
            if (tmp.length() == 0) {
                tmp = getContext().getString(R.string.enter_sensor_id);
                Snackbar.make(this.getWindow().getDecorView(), tmp, 2000).show();
                return;
            }
            if (listener != null) {
                // isRid reports the global hex output setting, not the base the user typed in.
                boolean isRid = isHex();
                listener.confirmBtnClicked(getConfirmText(), isRid);
            }
            dismiss();
        } else if (v.getId() == checkedButton1.getId()) {
            setSelectedIndex(0);
        } else if (v.getId() == checkedButton2.getId()) {
            setSelectedIndex(1);
        } else if (v.getId() == copyBtn.getId()) {
            copyButtonClick();
        }
    }

    private void disableSystemKeyboard(EditText editText) {
        // On API 10 and below, input type none blocks the soft keyboard. On later versions a
        // window flag hides it, and setShowSoftInputOnFocus(false) is called by reflection so
        // focusing the field does not open it. A failed lookup or call is only printed.
        if (Build.VERSION.SDK_INT <= 10) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void touchButtonClick(View view) {
        // Release of the delete key: clears isPress so timer ticks stop deleting, deletes one
        // character unless isLongPress is set, then stops the timer.
        if (view.getId() == delButton.getId()) {
            isPress = false;
            if (!isLongPress) {
                deleteCh();
            }
            stopTimer();
            return;
        }

        String p = editText.getText().toString();

        // Decimal keys are limited only by value, which insertCh checks; hex keys are limited here
        // by length.
        if (selectedIndex == 0) {
            String tmp = (String) view.getTag();
            insertCh(tmp);
        } else {

            if (p.length() == maxLengthHex) {
                String msg = getContext().getString(R.string.input_is_out_of_range_hex);
                // replaceAll treats "N" as a regex and replaces every capital N in the message
                // with the digit count.
                msg = msg.replaceAll("N", "" + maxLengthHex);
                Snackbar.make(this.getWindow().getDecorView(), msg, 2000).show();
                return;
            }
            String tmp = (String) view.getTag();
            insertCh(tmp);
        }
    }

    /**
     * isPress is true while delete is held, isLongPress is set once the hold delay passes, and
     * runnable is the pending delayed start.
     */
    private boolean isPress;
    private boolean isLongPress;
    private Runnable runnable;

    @Override
    public void touchButtonPress(View view) {
        // Removes any earlier pending start so only the latest press schedules one; if the key is
        // still held after 800 ms, startLong begins repeated deletes.
        isPress = true;
        if (runnable != null) {
            MainHandler.getInstance().removeCallbacks(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                startLong();
            }
        };
        MainHandler.getInstance().postDelayed(runnable, 800);
    }

    public void insertCh(String keyText) {
        String s = editText.getText().toString();
        // Inserts at the cursor rather than at the end, so digits can go anywhere in the text.
        int index = editText.getSelectionStart();
        Editable editable = editText.getEditableText();
        editable.insert(index, keyText);

        // Decimal only: the whole text is parsed. With a limit of 4294967295, typing a digit that
        // gives 42949672950 makes deleteCh remove the character before the cursor, and a message
        // with the limit is shown.
        if (selectedIndex == 0) {
            long lc = Long.parseLong(editText.getText().toString());
            if (lc > maxLongDec) {
                deleteCh();
                String msg = getContext().getString(R.string.input_is_out_of_range_dec);
                msg = msg.replaceAll("N", "" + maxLongDec);
                Snackbar.make(this.getWindow().getDecorView(), msg, 2000).show();
            }
        }
        testZeroEnable();
    }

    public void deleteCh() {
        // A synthetic DEL down/up sent through the EditText removes the character before the
        // cursor, or the selection, the same way a hardware backspace does.
        KeyEvent action_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        KeyEvent action_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        editText.onKeyDown(KeyEvent.KEYCODE_DEL, action_down);
        editText.onKeyUp(KeyEvent.KEYCODE_DEL, action_up);
        testZeroEnable();
    }

    /**
     * Global output setting; it picks the initial base, the confirmed format and the isRid flag.
     */
    private boolean isHex() {
        return SettingManager.getInstance().isHex();
    }

    private String getConfirmText() {
        String card = editText.getText().toString();
        if (isHex()) {
            //目标是H输出时候,如果是D输入，则转为H再处理
            if (selectedIndex == 0) {
                card = HexUtil.long2Hex(Long.parseLong(card));
            }
            // Left-pads with zeros to the ID length: with a length of 8, "1A2B" becomes
            // "00001A2B". Text at or above the length passes unchanged.
            if (card.length() < maxLengthHex) {
                int actLength = card.length();
                int nullLength = maxLengthHex - actLength;
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < nullLength; i++) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(card);
                card = stringBuilder.toString();
            }
        } else {
            //目标是D输出时候,如果是H输入，则转为D再处理
            if (selectedIndex != 0) {
                long lc = HexUtil.hex2Long(card);
                card = "" + lc;
            }
        }
        return card;
    }

    private void startLong() {
        isLongPress = true;
        startTimer();
    }

    /**
     * Stops any running timer first so only one repeats. The timer is created once and reused, and
     * each tick calls timeReach.
     */
    private void startTimer() {
        stopTimer();
        if (customTimer == null) {
            customTimer = new CustomTimer(100, false);
            customTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        customTimer.startTimer(true);
    }


    private CustomTimer customTimer;

    private void stopTimer() {
        if (customTimer != null) {
            customTimer.stopTimer();
        }
        isLongPress = false;
    }

    private void timeReach() {
        // Each tick while delete is held restarts the timer and removes one character; after
        // release the chain ends.
        if (isPress) {
            startTimer();
            deleteCh();
        }
    }

    /**
     * Hex ID that the copy button pastes, set by the caller; when it is null or empty a toast is
     * shown instead.
     */
    public String sensorCopyId;

    private void copyButtonClick() {
        if(TextUtils.isEmpty(sensorCopyId)) {
            // The toast uses the context from ContextVal, not the dialog's own context.
            Context context = ContextVal.getContext();
            Toast.makeText(context, context.getString(R.string.no_available_id), Toast.LENGTH_LONG).show();
            return;
        }
        // Decimal mode pastes the ID converted through HexUtil; hex mode pastes it as is. Unlike
        // keypad input, no length or range check applies here.
        if(selectedIndex == 0) {
            //十六进制转十进制
            String des = "" + HexUtil.hex2Long(sensorCopyId);
            des = des.toUpperCase();
            editText.setText(des);

        } else {
            editText.setText(sensorCopyId);
        }
    }

}
