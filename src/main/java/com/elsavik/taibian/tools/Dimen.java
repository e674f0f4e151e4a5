package com.elsavik.taibian.tools;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes in px from the system display metrics, so no Context is needed except for the status bar.
 */
public class Dimen {

    /**
     * Scales by the screen density and rounds: 54dp is 162px at density 3.
     */
    public static int dpToPixel(float dp) {
        // This is the system-wide density, not one overridden for a single context.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest px. For 1dp at density
        // 2.625, 2.625 + 0.5 = 3.125, which becomes 3.
        return (int) (dp * density + 0.5f);
    }

    /**
     * The system status bar height in px, 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // Looked up by name in the platform's "android" package. An id of 0 means the platform has
        // no such dimension.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
