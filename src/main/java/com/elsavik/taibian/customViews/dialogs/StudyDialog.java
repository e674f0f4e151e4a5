/*
 * Single-button notice dialog: onCreate inflates the layout and binds the title, message and
 * confirm button. The setters write straight into those views, so they only work after the dialog
 * has been created, for example after show(). Tapping confirm notifies the optional listener and
 * then dismisses.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsavik.taibian.R;

import org.apache.commons.lang3.StringUtils;

public class StudyDialog extends Dialog implements View.OnClickListener {

    public StudyDialog(@NonNull Context context) {
        super(context);
    }

    public StudyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected StudyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private TextView titleTV;
    private TextView contentTV;
    private TextView confirmBtn;

    public StudyDialogListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_study);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    /**
     * Unlike the other setters' views, the confirm button is dereferenced here, so the layout must
     * contain btn_agreed.
     */
    private void initViews(){
        titleTV=findViewById(R.id.dialog_title);
        contentTV=findViewById(R.id.dialo_content);
        confirmBtn=findViewById(R.id.btn_agreed);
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

    public void setConfirmText(String text){
        confirmBtn.setText(text);
    }

    @Override
    public void onClick(View view) {
        // The listener is notified before dismiss, and nothing else handles the confirm tap.
        if(view.getId()==confirmBtn.getId()){
            if(listener!=null){
                listener.confirmBtnClicked() ;
            }
            dismiss();
        }
    }


    public interface StudyDialogListener {
        void confirmBtnClicked();
    }
}
