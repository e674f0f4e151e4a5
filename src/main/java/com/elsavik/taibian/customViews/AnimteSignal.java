/*
 * Plays a three-frame wireless-signal animation inside an inflated layout, using either the normal
 * image set or the "h" set, chosen by isH. startAnim shows the first frame and starts a repeating
 * CustomTimer. Each tick calls timeReach, which advances animIndex and swaps the image. stopAnim,
 * or detaching from the window, stops the timer, and stopAnim also hides the views.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.CustomTimer;

public class AnimteSignal extends FrameLayout {
    /**
     * Read on each start and on each tick to pick animIV or animIVH and the matching images. Set
     * it before calling startAnim.
     */
    public boolean isH;

    private CustomTimer mCustomTimer;
    private ImageView animIV;
    private ImageView animIVH;
    /**
     * Steps through 0, 1 and 2, then back to 0. startAnim does not reset it, so after a restart
     * the first tick continues from the stored step.
     */
    private int animIndex = 0;

    public AnimteSignal(Context context) {
        super(context);
        this.initViews(context);
    }

    public AnimteSignal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public AnimteSignal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_anim_signal, null);
        this.addView(rootView);

        animIV = (ImageView) rootView.findViewById(R.id.anim_iv);
        animIVH = (ImageView) rootView.findViewById(R.id.anim_iv_h);
    }

    public void startAnim() {
        this.setVisibility(View.VISIBLE);
        if (isH) {
            animIV.setVisibility(View.GONE);
            animIVH.setVisibility(View.VISIBLE);
            animIVH.setImageResource(R.mipmap.icon_wireless_1h);
        } else {
            animIV.setVisibility(View.VISIBLE);
            animIVH.setVisibility(View.GONE);
            animIV.setImageResource(R.mipmap.icon_wireless_1);
        }
        this.startTimer();
    }

    public void stopAnim() {
        this.stopTimer();
        this.setVisibility(View.GONE);
        animIV.setVisibility(View.GONE);
        animIVH.setVisibility(View.GONE);
    }

    private void startTimer() {
        // Halts any running cycle before restarting. The timer and its callback are created once
        // and reused on later starts.
        this.stopTimer();

        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(500, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // Ignores callbacks from any timer other than the current one.
                    if (mCustomTimer == timer) {
                        AnimteSignal.this.timeReach();
                    }

                }
            };
        }

        mCustomTimer.startTimer(true);
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void timeReach() {
        // Trace: index 0 gives i=1 and shows frame 2. Index 1 gives i=2 and shows frame 3. Index 2
        // gives i=3, shows frame 1 and resets the index to 0. Any other value changes nothing.
        final int i = animIndex + 1;
        if (i == 1) {
            animIndex = i;
            if (isH) {
                animIVH.setImageResource(R.mipmap.icon_wireless_2h);
            } else {
                animIV.setImageResource(R.mipmap.icon_wireless_2);
            }
        } else if (i == 2) {
            animIndex = i;
            if (isH) {
                animIVH.setImageResource(R.mipmap.icon_wireless_3h);
            } else {
                animIV.setImageResource(R.mipmap.icon_wireless_3);
            }
        } else if (i == 3) {
            animIndex = 0;
            if (isH) {
                animIVH.setImageResource(R.mipmap.icon_wireless_1h);
            } else {
                animIV.setImageResource(R.mipmap.icon_wireless_1);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks once the view leaves the window, so timeReach does not keep updating a
        // detached view.
        this.stopTimer();
    }
}
