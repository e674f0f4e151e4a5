/*
 * Gate dialog: the typed text must equal a key fetched through ApiConfig before the confirm
 * callback fires. onCreate binds the views, starts a key fetch in the background and clears the
 * fullscreen flag. It sets ADJUST_NOTHING so the keyboard does not resize the window, and
 * listenKeyboard slides the card instead. The key field is shared state: if it is still null when
 * confirm is tapped, a second fetch runs with isCompare true and the comparison happens when the
 * response arrives. On a match confirmBtnClicked runs and the dialog closes; otherwise the
 * wrong-password tip is shown.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.HeightProvider;

import org.bramenix.circularprogress.CircularProgressView;

public class UniveralInputDialog extends Dialog implements View.OnClickListener {
    public UniveralInputDialog(@NonNull Context context) {
        super(context);
    }

    public UniveralInputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected UniveralInputDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private TextView tipTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private EditText editText;
    private CircularProgressView progressView;
    private CardView cardView;

    /**
     * Created lazily by getApiConfig and reused for every later key request.
     */
    private ApiConfig apiConfig;

    public InputDialogListener listener;

    /**
     * Key from the last successful fetch. It stays null until a response with successCode arrives,
     * and while null, confirm triggers a new fetch.
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_universal);
        setCanceledOnTouchOutside(false);
        initViews();
        initData();
        Window window=getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Only the FLAG_FULLSCREEN bit is cleared; the other window flags are left as they were.
        attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attributes);
        getWindow().setStatusBarColor(Color.parseColor("#501976d2"));
        // With ADJUST_NOTHING the window neither resizes nor pans for the keyboard, so the card's
        // position is handled only by keyboardShow and keyboardHide.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        listenKeyboard();

    }

    private void initData(){
      getUniversalKey(false);
    }

    private void initViews(){
        cardView=findViewById(R.id.card_view);
        tipTV=findViewById(R.id.tip_tv);
        cancelBtn=findViewById(R.id.btn_cancel);
        confirmBtn=findViewById(R.id.btn_agreed);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        editText=findViewById(R.id.edit_text);
        progressView=findViewById(R.id.circle_loading_view) ;
    }


    private void listenKeyboard(){
        // HeightProvider is built on the Activity returned by ContextVal, not on this dialog's
        // context, and the cast throws ClassCastException if that context is not an Activity. A
        // positive height counts as keyboard shown; zero or less counts as hidden.
        Activity activity=(Activity) ContextVal.getContext();
        HeightProvider.HeightListener heightListener = new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                if(height>0){
                    Log.d("focus","键盘弹出");
                    keyboardShow(height);
                }else{
                    Log.d("focus","键盘收起");
                    keyboardHide();
                }
            }
        };
        new HeightProvider(activity).init().setHeightListener(heightListener);
    }

    /**
     * Moves the card up only when its bottom edge would fall under the keyboard. For example, with
     * the card bottom at y 1800, a 2340 px screen and a 900 px keyboard, the keyboard top is at
     * 1440. The overlap is 360, so the card animates from 0 to -(360 px + 20 dp). A card that
     * already clears the keyboard does not move.
     */
    private void keyboardShow(int keyboardHeight){
        if(cardView!=null){
            int[] location=new int[2] ;
            cardView.getLocationInWindow(location);
            int x=location[0];
            int y=location[1];
            y+=cardView.getHeight();
            int screenHeight=Dimen.screenHeight();
            int realY=screenHeight -keyboardHeight;
            int spaceY= y-realY;
            if(spaceY>0){
                float offsetY=-(spaceY+Dimen.dpToPixel(20));
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cardView, "translationY", 0,offsetY);
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.setDuration(250);
                animatorSet.playTogether(objectAnimator);
                animatorSet.start();
            }
        }
    }

    /**
     * Animates from the current translation back to 0, so it returns the card from wherever
     * keyboardShow left it.
     */
    private void keyboardHide(){
        float beginY=cardView.getTranslationY();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cardView, "translationY", beginY,0);
        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.playTogether(objectAnimator);
        animatorSet.start();
    }


    @Override
    public void onClick(View view) {
        if(view.getId()==cancelBtn.getId()){
            if(listener!=null){
                listener.cancelBtnClicked();
            }
            dismiss();
        }else if(view.getId()==confirmBtn.getId()){

            String text=editText.getText().toString();
            String tipText="";
            // Empty input gets the wrong-password tip without any request.
            if(text.length()==0){
                tipText=getContext().getString(R.string.password_wrong);
                tipTV.setText(tipText);
            }else{
                // With no key yet, the spinner replaces the confirm button while a fresh fetch
                // runs. The comparison then uses whatever text is in the field when the response
                // arrives.
                if(key==null){
                    showLoading();
                    getUniversalKey(true);
                }else{
                    if(key.equals(text)){
                        if(listener!=null){
                            listener.confirmBtnClicked();
                        }
                        dismiss();
                    }else{
                        tipText=getContext().getString(R.string.password_wrong);
                        tipTV.setText(tipText);
                    }
                }
            }

        }
    }
    private void showLoading(){
        progressView.setVisibility(View.VISIBLE);
        confirmBtn.setVisibility(View.INVISIBLE);
    }

    private void hideLoading(){
        progressView.setVisibility(View.GONE);
        confirmBtn.setVisibility(View.VISIBLE);
    }

    private  ApiConfig getApiConfig(){
        if(apiConfig==null){
            apiConfig=new ApiConfig(getContext()) ;
        }
        return apiConfig;
    }

    /**
     * hideLoading runs on each callback, failures included, so the confirm button reappears even
     * when no key arrives. Only a non-null response whose code equals successCode stores the key.
     * isCompare is false for the startup fetch and true for a fetch started by confirm.
     */
    private void getUniversalKey(boolean isCompare){
        String url="https://downloads.vendor.example/download_tpms_device/a8/key.json";
        getApiConfig().getUniversalKey(url, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideLoading();
                if(responseData !=null){
                    if(responseData.code ==ResponseData.successCode){
                        getUniversalKeyResponse(responseData,isCompare);
                    }
                }
            }
        });
    }

    private void getUniversalKeyResponse(ResponseData data,boolean isCompare){
        // data.data is cast to String, so the payload must be a String. The stored key is reused
        // by later confirm taps without another request.
        key=(String) data.data;
        if(isCompare){
            String text=editText.getText().toString();
            String tipText="";
            if(key.equals(text)){
                if(listener!=null){
                    listener.confirmBtnClicked();
                }
                dismiss();
            }else{
                tipText=getContext().getString(R.string.password_wrong);
                tipTV.setText(tipText);
            }
        }
    }

    public interface InputDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked();
    }
}
