/*
 * Shows a two-button confirmation dialog with an optional title and a message, and tells the
 * public listener which button was pressed before dismissing itself. onCreate inflates the layout
 * and binds the views, so setTitle, setMessage, setCancelText and setConfirmText only work once
 * the dialog has been created, for example after show. Touching outside does not close it.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsavik.taibian.R;

import org.apache.commons.lang3.StringUtils;

//自定义提示框
public class ConfirmBatchDialog extends Dialog implements View.OnClickListener {

    private TextView titleTV, contentTV;
    private TextView confirmBtn, cancelBtn;

    public ConfirmBatchDialog(Context context) {
        super(context);
    }
    public ConfirmBatchDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    protected ConfirmBatchDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    // 设置窗口显示
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_batch);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews(){
        titleTV = findViewById(R.id.dialog_title);
        contentTV = findViewById(R.id.dialo_content);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    public void setTitle(String title){
        // A null or empty title hides the title view; the text is still set, so any earlier title
        // is cleared as well.
        if (!StringUtils.isEmpty(title)){
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }else {
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }
    }

    public void setMessage(String message) {
        // Also makes the message view visible, whatever its layout default.
        contentTV.setText(message);
        contentTV.setVisibility(View.VISIBLE);
    }

    public void setCancelText(String text) {
        // Also forces the cancel button visible, while setConfirmText only changes the text.
        cancelBtn.setText(text);
        cancelBtn.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String text) {
        confirmBtn.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Each button notifies the listener first, if one is set, then dismisses.
        if (v.getId() == cancelBtn.getId()){
            if (listener!=null){
                listener.cancelBtnClicked();
            }
            this.dismiss();
        } else if (v.getId() == confirmBtn.getId()) {
            if (listener!=null){
                listener.confirmBtnClicked();
            }
            this.dismiss();
        }
    }

    /**
     * 确定取消按钮的回调
     */
    public ConfirmBatchDialogListener listener;
    /**
     * Callbacks for the two buttons, neither of which carries data; the public listener field may
     * stay null.
     */
    public interface ConfirmBatchDialogListener {
        void confirmBtnClicked();
        void cancelBtnClicked();
    }
}
