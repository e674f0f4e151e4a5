/*
 * Runs a callback after a delay, once or repeatedly, by posting a single Runnable to a Handler.
 * startTimer posts the Runnable and stopTimer removes it, while isScheduling tracks whether a post
 * is pending.
 */
package com.elsavik.taibian.tools;

import android.os.Handler;

public class CustomTimer {
    public boolean isScheduling;

    private int mInterval;
    private boolean mIsRepeart; // 是否重复执行

    /**
     * The no-argument Handler is bound to the creating thread's Looper, so callbacks run on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    Runnable mRunnable;
    public CustomTimerCallBack callBack;


    public CustomTimer(int interval, boolean isRepeart) {
        mInterval = interval;
        mIsRepeart = isRepeart;
        initHandler();
    }

    private void initHandler() {
        final CustomTimer weakSelf = this;
        mRunnable = new Runnable(){
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.timerCallback(weakSelf);
                }
                // The callback runs before this check, so a stopTimer call inside it prevents the
                // next post.
                if (!isScheduling) {
                    return;
                }
                if (weakSelf.mIsRepeart) {
                    mHandler.postDelayed(this, mInterval);
                } else {
                    weakSelf.isScheduling = false;
                }
            }
        };
    }

    public void startTimer(boolean forceStart) {
        // forceStart removes any pending post so the full interval restarts; otherwise a running
        // timer is left as it is.
        if (forceStart) {
            stopTimer();
        }
        if (!isScheduling) {
            mHandler.postDelayed(mRunnable, mInterval);
            isScheduling = true;
        }
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mRunnable);
        isScheduling = false;
    }

    public interface CustomTimerCallBack {
        void timerCallback(CustomTimer customTimer);

    }
}
