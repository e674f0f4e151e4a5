/*
 * Counts rapid clicks: a click within 300 ms of the previous one increments the count, otherwise
 * the count resets to 1.
 */
package com.elsavik.taibian.tools;

import android.os.SystemClock;
import android.view.View;

public class OnMultiTouchListener implements View.OnClickListener {
    private final static long CLICK_INTERVAL_TIME = 300;

    /**
     * Static, so all instances share the last-click time, while each keeps its own count. Clicks
     * at 0, 200 and 450 ms give counts 1, 2 and 3.
     */
    private static long lastClickTime = 0;

    public MultiTouchListener multiTouchListener;

    private int clickCount = 0;

    @Override
    public void onClick(View v) {

        long nowTime = SystemClock.uptimeMillis();



        if ((nowTime - lastClickTime) < CLICK_INTERVAL_TIME) {
            clickCount += 1;
        } else {
            clickCount = 1;
        }

        lastClickTime = nowTime;

        if (multiTouchListener != null) {
            multiTouchListener.onTouchCount(clickCount);
        }
    }

    public interface MultiTouchListener {
        void onTouchCount(int count);
    }
}
