/*
 * Inflates dialog_alert when first shown, looks up the title, message, both buttons and the line
 * view, and makes itself the click handler of both buttons. Every setter writes straight into
 * those views, so each works only after the dialog has been shown. A tap outside does not close
 * it.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsavik.taibian.R;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's alert. Callers show it first and then set its texts, so the views are built in
 * onCreate. The cancel button stays hidden until setCancelText; either button calls the listener
 * and dismisses the alert.
 */
public class AlertDialog extends Dialog implements View.OnClickListener {

    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;

    public AlertDialogListener listener;

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // Outside taps are ignored, so the alert cannot be closed that way without a choice.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        titleTV = findViewById(R.id.dialog_title);
        contentTV = findViewById(R.id.dialo_content);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        vLine = findViewById(R.id.v_line);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    public void setTitle(String title) {
        // StringUtils.isEmpty is true for null and "", so either hides the title view.
        if (!StringUtils.isEmpty(title)) {
            titleTV.setVisibility(View.VISIBLE);
        } else {
            titleTV.setVisibility(View.GONE);
        }
        titleTV.setText(title);
    }

    public void setMessage(String message) {
        contentTV.setText(message);
    }

    public void setCancelText(String text) {
        cancelBtn.setText(text);
        // The cancel button and the line view become visible together; no method here hides them
        // again.
        cancelBtn.setVisibility(View.VISIBLE);
        vLine.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String text) {
        confirmBtn.setText(text);
    }

    /**
     * Takes a colour value, not a resource id.
     */
    public void setCancelColor(int color) {
        cancelBtn.setTextColor(color);
    }

    public void setConfirmColor(int color) {
        confirmBtn.setTextColor(color);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler, so the view id tells which one was tapped.
        if (view.getId() == cancelBtn.getId()) {
            if (listener != null) {
                // The listener runs before dismiss, while the alert is still showing.
                listener.cancelBtnClicked();
            }
            dismiss();
        } else if (view.getId() == confirmBtn.getId()) {
            if (listener != null) {
                listener.confirmBtnClicked();
            }
            dismiss();
        }
    }

    public interface AlertDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked();
    }
}
