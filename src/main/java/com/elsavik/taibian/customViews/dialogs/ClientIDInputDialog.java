/*
 * Shows a dialog that asks for an activation code, turns it into a client ID, and accepts it only
 * if that ID appears in the list given by setClientInfos. onCreate draws a random request code,
 * binds the views and shows the code, then keeps the card above the soft keyboard through
 * listenKeyboard, keyboardShow and keyboardHide. Two radio options set selectedIndex, which
 * getClientId reads to decide whether the typed number is decoded against the request code or used
 * as it is. The result reaches the caller through the public listener, and then the dialog
 * dismisses itself.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.HeightProvider;

import java.util.List;

//自定义提示框
public class ClientIDInputDialog extends Dialog implements View.OnClickListener {

    private TextView confirmBtn, cancelBtn;
    private TextView tipTV, requestCodeTV;
    private EditText editText;
    private View checkedButton1, checkedButton2;
    private ImageView checkedLogo1, checkedLogo2;
    /**
     * 0 selects the first option, which decodes input with the request code; any other value
     * selects the second, which uses the input unchanged.
     */
    private int selectedIndex = 0;
    private CardView cardView;
    /**
     * Three-digit code from 100 to 999, drawn once per onCreate and shown to the user; getClientId
     * uses it when decoding.
     */
    private int requestCode;

    /**
     * Must be set before confirm is pressed, because getClientId walks this list on every
     * non-empty input.
     */
    private List<ClientInfo> clientInfos;

    public ClientIDInputDialog(Context context) {
        super(context);
    }
    public ClientIDInputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    protected ClientIDInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    // 设置窗口显示
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_client_id_input);
        setCanceledOnTouchOutside(false);

        // initData must run before initViews, because initViews appends requestCode to the label
        // text.
        initData();
        initViews();
        // 取消全屏显示
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clears only the fullscreen bit and keeps every other window flag as it is.
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);

        // 设置状态栏颜色
        int color = Color.parseColor("#501976d2");
        getWindow().setStatusBarColor(color);
        // 软键盘弹出时窗口不做调整，由listenKeyboard自行移动cardView
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Runs after the soft input mode is set to adjust nothing, so the window stays put and
        // only the card's translation moves.
        listenKeyboard();
    }

    private void initData(){
        requestCode = getRandomNumber(100, 999);
    }


    private void initViews(){
        cardView = findViewById(R.id.card_view);
        requestCodeTV = findViewById(R.id.request_code_tv);
        tipTV = findViewById(R.id.tip_tv);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        checkedButton1 = findViewById(R.id.ll_button1);
        checkedButton2 = findViewById(R.id.ll_button2);
        checkedButton1.setOnClickListener(this);
        checkedButton2.setOnClickListener(this);
        checkedLogo1 = findViewById(R.id.check_icon1);
        checkedLogo2 = findViewById(R.id.check_icon2);

        editText = findViewById(R.id.edit_text);
        setSelectedIndex(0);

        String pattern = getContext().getString(R.string.request_code);
        String text = pattern + requestCode;
        requestCodeTV.setText(text);
    }


    // 监听虚拟键盘的弹出和关闭
    private void listenKeyboard(){
        Activity activity = (Activity) ContextVal.getContext();
        // HeightProvider is built on the activity returned by ContextVal, not on this dialog's
        // context; it reports the keyboard height, and 0 or less counts as closed.
        HeightProvider heightProvider = new HeightProvider(activity).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                if (keyboardHeight > 0) {
                    Log.d("focus", "键盘弹出");
                    keyboardShow(keyboardHeight);
                } else {
                    Log.d("focus", "键盘收起");
                    keyboardHide();
                }
            }
        });
    }

    // cardView上移至键盘之上
    private void keyboardShow(int keyboardHeight){
        // Guards against a height callback that arrives before initViews has bound the card.
        if (cardView == null){
            return;
        }
        int[] location = new int[2];
        cardView.getLocationInWindow(location);
        int startX = location[0];
        int startY = location[1];
        int cardBottomHeight = startY+cardView.getHeight();
        // Example: a 1920 px screen and a 600 px keyboard put the keyboard top at 1320, so a card
        // whose bottom is at 1500 is covered by 180 px.
        int keyboardTopHeight = Dimen.screenHeight() - keyboardHeight;

        // 键盘未遮挡cardView时不移动
        if ((cardBottomHeight - keyboardTopHeight) <= 0){
            return;
        }
        // Lifts the card by the overlap plus a 20dp gap; with the 180 px overlap and 20dp as 60
        // px, deltaY is -240.
        float deltaY = -(cardBottomHeight - keyboardTopHeight) - Dimen.dpToPixel(20);

        // The show animation always starts from 0, not from any offset the card already has.
        float startDelta = 0;
        ObjectAnimator anim = ObjectAnimator.ofFloat(cardView, "translationY", new float[]{startDelta, deltaY});

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(250);
        animSet.playTogether(anim);
        animSet.start();

    }
    // cardView恢复初始位置
    private void keyboardHide(){
        // Starts from the current offset, so a show animation that has not finished is reversed
        // smoothly back to 0.
        float startDelta = cardView.getTranslationY();
        float deltaY = 0f;
        ObjectAnimator anim = ObjectAnimator.ofFloat(cardView, "translationY", new float[]{startDelta, deltaY});

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(250);
        animSet.playTogether(anim);
        animSet.start();
    }

    /**
     * Only swaps the two check icons; the icon views must already be bound, so call this after
     * onCreate.
     */
    public void setSelectedIndex(int index){
        selectedIndex = index;
        if (index==0){
            checkedLogo1.setImageResource(R.mipmap.button_radio_check);
            checkedLogo2.setImageResource(R.mipmap.button_radio);
        }else {
            checkedLogo1.setImageResource(R.mipmap.button_radio);
            checkedLogo2.setImageResource(R.mipmap.button_radio_check);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cancelBtn.getId()){
            // listener may be null; the dialog dismisses either way.
            if (listener!=null){
                listener.cancelBtnClicked();
            }
            this.dismiss();
        } else if (v.getId() == confirmBtn.getId()) {
            String input = editText.getText().toString();
            // Empty input and an ID that is not in the list both show the same error text and
            // leave the dialog open.
            if (input.length()==0){
                String pattern = this.getContext().getString(R.string.activation_code_wrong);
                tipTV.setText(pattern);
            }else {
                String clientID = getClientId(input);
                if (clientID == null){
                    String pattern = this.getContext().getString(R.string.activation_code_wrong);
                    tipTV.setText(pattern);
                }else {
                    if (listener!=null){
                        listener.confirmBtnClicked(clientID);
                    }
                    this.dismiss();
                }
            }


        }else if (v.getId() == checkedButton1.getId()){
            setSelectedIndex(0);
        }else if (v.getId() == checkedButton2.getId()){
            setSelectedIndex(1);
        }
    }

    private int getRandomNumber(int min, int max) {
        //注意，int型数据超出2147483647后数字将变为负数
        max = max - min + 1;;// 生成随机数的范围
        // max becomes the size of the range, 900 for 100..999; the product modulo 900 lies in [0,
        // 900), so adding 100 and truncating gives 100 to 999.
        int randomNumber = (int)(min + Math.random() * 2147483647 % max);
        return randomNumber;
    }

    public void setClientInfos(List<ClientInfo> clientInfos) {
        this.clientInfos = clientInfos;
    }

    private String getClientId(String text){
        // The input must be a decimal integer string for parseInt.
        int clientIdInt = Integer.parseInt(text);
        if (selectedIndex == 0){
            int x1 = clientIdInt - 200;
            int x2 = requestCode - 100;
            // Example with option 0 and requestCode 105: input 1225 gives x1 = 1025 and x2 = 5, so
            // the ID is 1025 - 25 = 1000.
            int newInt = x1 - x2*x2;
            clientIdInt = newInt;
        }

        // The number is compared as text with each client_id, so a stored ID with leading zeros
        // never matches.
        String clientIdStr = "" + clientIdInt;
        boolean isValid = false;
        for (int i=0; i<clientInfos.size();i++){
            ClientInfo info = clientInfos.get(i);
            if (info.client_id.equals(clientIdStr)){
                isValid = true;
                break;
            }
        }
        if (isValid == false){
            return null;
        }
        return clientIdStr;
    }

    /**
     * 确定取消按钮的回调
     */
    public InputDialogListener listener;
    /**
     * confirmBtnClicked receives only an ID that was found in clientInfos; cancelBtnClicked
     * carries no data.
     */
    public interface InputDialogListener {
        void confirmBtnClicked(String clientID);
        void cancelBtnClicked();
    }
}
