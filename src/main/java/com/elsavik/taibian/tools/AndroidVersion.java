package com.elsavik.taibian.tools;

import android.os.Build;

public class AndroidVersion {

    /**
     * True from Android 12 (API 31), where BLUETOOTH_CONNECT must be granted.
     */
    public static boolean isAndroid12() {
        // SDK_INT is the level of the device running the app, not the build target.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
