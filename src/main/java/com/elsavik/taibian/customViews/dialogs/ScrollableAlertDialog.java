/*
 * Two-button confirmation dialog whose message sits in a ScrollView with a capped height, so long
 * text scrolls instead of growing the dialog past that cap. Each setter first calls initViews,
 * which does its lookups only while titleTV is still null. A tap on either button notifies the
 * public listener, if set, and then dismisses. onKeyDown returns false without calling super, so
 * Dialog's own key handling is skipped.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.Dimen;

import org.apache.commons.lang3.StringUtils;

public class ScrollableAlertDialog extends Dialog implements View.OnClickListener {

    public ScrollableAlertDialog(@NonNull Context context) {
        super(context);
    }

    public ScrollableAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ScrollableAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private  ScrollView scrollView;
    private View vLine;
    private ConstraintLayout mainView;

    public AlertDialogListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrollable_dialog_alert_view);
        setCanceledOnTouchOutside(false);
       initViews();
    }

    /**
     * The first successful call binds everything, and later calls skip the lookups. The click
     * listeners are attached only when btn_cancel exists in the layout.
     */
    private void initViews(){
        if(titleTV==null){
            titleTV=findViewById(R.id.dialog_title);
            contentTV=findViewById(R.id.dialo_content);
            cancelBtn=findViewById(R.id.btn_cancel);
            confirmBtn=findViewById(R.id.btn_agreed);
            vLine=findViewById(R.id.v_line_view);
            if(cancelBtn !=null){
                cancelBtn.setOnClickListener(this);
                confirmBtn.setOnClickListener(this);
            }
            mainView=findViewById(R.id.main_view);
            scrollView=findViewById(R.id.scrollView);
            // The scroll area's maximum height is the screen minus the status bar minus 250 dp.
            // For example, a 2340 px screen with a 66 px status bar at 3x density (750 px) caps it
            // at 1524 px.
            int maxHeight= Dimen.screenHeight()-Dimen.getStatusBarHeight(getContext())-Dimen.dpToPixel(250);
            ConstraintSet constraintSet=new ConstraintSet();
            constraintSet.clone(mainView);
            constraintSet.constrainMaxHeight(R.id.scrollView,maxHeight);
            constraintSet.applyTo(mainView);
        }
    }

    public void  setTitle(String title){
        initViews();
        // A null or empty title hides the title view; the text is set in both branches.
        if(!StringUtils.isEmpty(title)){
            titleTV.setVisibility(View.VISIBLE);

            titleTV.setText(title);
        }else{
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }

    }

    public void  setMessage(String message){
        initViews();
        contentTV.setText(message);
    }

    /**
     * Use this for spanned text: LinkMovementMethod makes ClickableSpans in it respond to taps,
     * which setMessage does not enable.
     */
    public void setContent(SpannableStringBuilder content){
        initViews();
        contentTV.setText(content);
        contentTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void  setCancelText(String text){
        initViews();
        // vLine follows the cancel button's visibility, so with no cancel text neither the button
        // nor the divider shows. When hidden, the button keeps its previous text.
        if (!StringUtils.isEmpty(text)){
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }else{
            cancelBtn.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        }

    }

    public void setConfirmText(String text){
        initViews();
        confirmBtn.setText(text);
    }


    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. The listener runs before dismiss, while the dialog is
        // still showing.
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

    public interface AlertDialogListener{
        void cancelBtnClicked();
        void confirmBtnClicked();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
