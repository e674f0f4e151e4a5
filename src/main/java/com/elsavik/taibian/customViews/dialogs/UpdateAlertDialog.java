/*
 * Two-button update prompt: onCreate inflates the layout, blocks outside taps and binds the views.
 * The setters write directly into those views, so they work only after creation. Either button
 * notifies the optional listener and then dismisses. onKeyDown returns false without calling
 * super, and onBackPressed is empty.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsavik.taibian.R;

import org.apache.commons.lang3.StringUtils;

public class UpdateAlertDialog extends Dialog implements View.OnClickListener {

    public UpdateAlertDialog(@NonNull Context context) {
        super(context);
    }

    public UpdateAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected UpdateAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;

    public UpdateAlertDialogListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_alert);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews(){
        titleTV=findViewById(R.id.dialog_title);
        contentTV=findViewById(R.id.dialo_content);
        cancelBtn=findViewById(R.id.btn_cancel);
        confirmBtn=findViewById(R.id.btn_agreed);
        vLine=findViewById(R.id.v_line);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * A null or empty title hides the title view; otherwise the view is shown with the text.
     */
    public void  setTitle(String title){
        if(!StringUtils.isEmpty(title)){
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }else{
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }

    }

    /**
     * Setting a message also makes the content view visible, whatever its visibility was in the
     * layout.
     */
    public void  setMessage(String message){
        contentTV.setText(message);
        contentTV.setVisibility(View.VISIBLE);
    }
    /**
     * Empty cancel text hides the button and makes the divider INVISIBLE rather than GONE, so the
     * divider still takes up its layout space. Non-empty text shows both.
     */
    public void  setCancelText(String text){
        if(TextUtils.isEmpty(text)){
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.GONE);
            vLine.setVisibility(View.INVISIBLE);
        }else{
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
    }

    public void setConfirmText(String text){
        confirmBtn.setText(text);
    }

    @Override
    public void onClick(View view) {
        // For both buttons the listener runs first and dismiss follows, so the callback sees the
        // dialog still showing.
        if(view.getId()==cancelBtn.getId()){
            if(listener!=null){
                listener.cancelBtnClicked() ;
            }
            dismiss();
        }else if(view.getId()==confirmBtn.getId()){
            if(listener!=null){
                listener.confirmBtnClicked() ;
            }
            dismiss();
        }
    }

    /**
     * Returning false without calling super skips Dialog's own onKeyDown handling for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    // Back is ignored so the update prompt cannot be dismissed without a choice
    @Override
    public void onBackPressed() {
    }

    public interface UpdateAlertDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked();
    }
}
