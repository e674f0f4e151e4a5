/*
 * Draws a horizontal progress bar with a text label. updateProgress sizes the bar as a fraction of
 * its container's current width. The label setters can be called at any time because they run the
 * inflation guard first.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;

public class ProgressView extends FrameLayout {

    //视图
    private View barContainer;
    private View progressBar;
    private TextView textView;

    public ProgressView(Context context) {
        super(context);
        initViews(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        // barContainer doubles as the inflated-already flag, so repeat calls from the setters
        // never add a second copy of the layout.
        if(barContainer == null){
            View v = View.inflate(context, R.layout.view_progress, null);
            addView(v);
            barContainer = v.findViewById(R.id.progress_container);
            progressBar = v.findViewById(R.id.progress_bar);
            textView = v.findViewById(R.id.text_view);
        }
    }

    public void setText(String sText){
        initViews(getContext());
        textView.setText(sText);
    }

    public void setText(String sText, int textColor){
        initViews(getContext());
        textView.setText(sText);
        textView.setTextColor(textColor);
    }

    /**
     * progress is a fraction and is not clamped: with a 400-pixel container, 0.25 gives a
     * 100-pixel bar. Before the first layout the container width is 0, so the bar gets width 0.
     */
    public void updateProgress(float progress){
        int total = barContainer.getWidth();
        int width = (int) (((float) total) * progress);
        FrameLayout.LayoutParams frameLayoutParams = (LayoutParams) progressBar.getLayoutParams();
        frameLayoutParams.width = width;
        progressBar.setLayoutParams(frameLayoutParams);
    }
}
