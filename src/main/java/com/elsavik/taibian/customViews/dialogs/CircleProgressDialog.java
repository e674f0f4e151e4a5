package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.ArcProgressView;

/**
 * Progress ring with a tip and a cancel button. The button only tells the listener; whoever
 * showed the dialog decides whether to dismiss it.
 */
public class CircleProgressDialog extends Dialog implements View.OnClickListener {

    private ArcProgressView progressView;
    private TextView tipTV;

    /**
     * May stay null. The button then does nothing and the dialog stays up.
     */
    public ProgressDialogListener listener;

    public CircleProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_circle_progress);
        // The back key and outside taps do not close it, so only the code that showed it can
        // dismiss it.
        setCancelable(false);
        progressView = findViewById(R.id.progress_view);
        tipTV = findViewById(R.id.tip_tv);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * The views are looked up in onCreate, so this and setProgress only work once the dialog has
     * been shown.
     */
    public void setTipText(String text) {
        tipTV.setText(text);
    }

    /**
     * progress is a fraction from 0 to 1.
     */
    public void setProgress(float progress) {
        progressView.setProgress(progress);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onProgressCancelBtnClicked();
        }
    }

    public interface ProgressDialogListener {
        void onProgressCancelBtnClicked();
    }
}
