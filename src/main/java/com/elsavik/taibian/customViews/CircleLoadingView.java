/*
 * A loading overlay inflated from a layout, with a message and an optional button. Clicks on the
 * button are passed to the public listener together with the button's view id.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.interfaces.MenuClickListener;

import org.bramenix.circularprogress.CircularProgressView;

public class CircleLoadingView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    /**
     * Receives the loading button's view id through menuBtnClick. If it is left null, clicks do
     * nothing.
     */
    public MenuClickListener listener;

    private View rootView;
    private CircularProgressView progressView;
    private TextView loadingTV;
    private TextView loadingBtn;

    public CircleLoadingView(Context context) {
        super(context);
        this.initViews(context);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        rootView = View.inflate(context, R.layout.view_circle_loading, null);
        // A clickable root consumes touches, so taps on the overlay do not reach the views behind
        // it.
        rootView.setClickable(true);

        this.addView(rootView);

        loadingTV = (TextView) rootView.findViewById(R.id.loading_tv);
        loadingBtn = (TextView) rootView.findViewById(R.id.loading_btn);

        loadingBtn.setOnClickListener(this);
    }

    public void setBKColorId(int colorId) {
        // Passes the value unchanged to setBackgroundColor on the inflated root.
        rootView.setBackgroundColor(colorId);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every event for any view it is registered on.
        return true;
    }

    public void setLoadingText(String text) {
        // Also makes the label visible, whatever visibility the layout gave it.
        loadingTV.setVisibility(View.VISIBLE);
        loadingTV.setText(text);
    }

    public void setBtnText(String text) {
        loadingBtn.setVisibility(View.VISIBLE);
        loadingBtn.setText(text);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the loading button are forwarded.
        if (view.getId() == loadingBtn.getId()) {
            if (listener != null) {
                listener.menuBtnClick(view.getId());
            }
        }
    }
}
