/*
 * A letter bubble that fades in on every updateLetter and fades out when a reused CustomTimer
 * fires. Each update stops and restarts the timer, so the bubble stays visible through rapid
 * updates and hides only after the last one. The text view is found in onLayout, so updateLetter
 * relies on a layout pass having already run with a bubble_tv child present.
 */
package com.elsavik.taibian.customViews;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.CustomTimer;

public class IndexesBubbleView extends FrameLayout {

    private TextView letterTV;
    private CustomTimer customTimer;

    public IndexesBubbleView(Context context) {
        super(context);
        initViews(context);
    }

    public IndexesBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public IndexesBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        letterTV = findViewById(R.id.bubble_tv);
    }

    private void initViews(Context context) {
    }

    /**
     * Starts the fade-in before setting the text; both happen on the same call, so the change
     * shows together with the fade.
     */
    public void updateLetter(String letter) {
        show();
        letterTV.setText(letter);
    }

    private void show() {
        // With a single value, ObjectAnimator animates from the current alpha to 1 over 200ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1);
        anim.setDuration(200);
        anim.start();

        delayToHide();
    }

    private void hide() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0);
        anim.setDuration(200);
        anim.start();
    }

    private void delayToHide() {
        startTimer();
    }

    // 开启定时器
    private void startTimer() {
        // Stops any running countdown first, so each call restarts the wait rather than adding a
        // second one.
        stopTimer();
        if (customTimer == null) {
            // Built once with a 2 * 1000 argument and reused; its callback leads to hide through
            // timeReach.
            customTimer = new CustomTimer(2 * 1000 , false);
            customTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        customTimer.startTimer(true);
    }

    // 停止定时器
    private void stopTimer() {
        if (customTimer != null) {
            customTimer.stopTimer();
        }
    }

    private void timeReach() {
        hide();
    }
}
