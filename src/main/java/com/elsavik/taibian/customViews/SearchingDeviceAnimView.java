/*
 * Plays a looping three-frame searching image by swapping the ImageView's resource each time a
 * CustomTimer fires. The animation starts as soon as the view is built. stopAnimation drops the
 * timer, and a later startAnimation creates a fresh one.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.CustomTimer;

public class SearchingDeviceAnimView extends FrameLayout {
    private ImageView animView;
    /**
     * Index of the frame being shown; it only ever holds 1, 2 or 3.
     */
    private int animatedIndex;
    private CustomTimer mCustomTimer;

    public SearchingDeviceAnimView(Context context) {
        super(context);
        initViews(context);
    }

    public SearchingDeviceAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SearchingDeviceAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View v = View.inflate(context, R.layout.view_searching_device_anim_view, null);
        addView(v);

        animatedIndex = 1;
        animView = v.findViewById(R.id.image_view);
        animView.setImageResource(R.mipmap.img_searching_1);

        startAnimation();
    }

    public void startAnimation(){
        startTimer();
    }

    public void stopAnimation(){
        stopTimer();
    }

    private void startTimer(){
        // An existing timer is reused, so calling startAnimation while it is running calls
        // startTimer on the same timer instead of building a second one.
        if(mCustomTimer == null){
            mCustomTimer = new CustomTimer(500, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Ignores callbacks from a timer that is no longer the current one, for
                    // example one that stopTimer has already cleared or one that a newer timer has
                    // replaced.
                    if(mCustomTimer == customTimer){
                        timeReach();
                    }
                }
            };
        }

        mCustomTimer.startTimer(true);
    }

    private void stopTimer(){
        if(mCustomTimer != null){
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }

    /**
     * Advances the frame 1 to 2, 2 to 3 and 3 back to 1. Because animatedIndex only holds those
     * values, resid is always set to a real frame.
     */
    private void timeReach(){
        int resid = 0;
        if(animatedIndex == 3){
            animatedIndex = 1;
            resid = R.mipmap.img_searching_1;
        }else if(animatedIndex == 1){
            animatedIndex = 2;
            resid = R.mipmap.img_searching_2;
        }else if(animatedIndex == 2){
            animatedIndex = 3;
            resid = R.mipmap.img_searching_3;
        }
        animView.setImageResource(resid);
    }
}
