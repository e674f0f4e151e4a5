/*
 * An empty overlay that registers itself as its own touch listener and consumes every touch. While
 * it is shown, it blocks input to the views behind it.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class CmdLoadingView extends FrameLayout implements View.OnTouchListener {
    public CmdLoadingView(Context context) {
        super(context);
        initViews();
    }

    public CmdLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CmdLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true marks every event as handled, including the first down event.
        return true;
    }
}
