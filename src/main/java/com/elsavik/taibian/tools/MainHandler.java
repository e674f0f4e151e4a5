package com.elsavik.taibian.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper for the whole process. Callers post to it from OkHttp and GATT
 * threads to reach the UI. It needs no Context, so it can be used before anything else is set up.
 */
public class MainHandler extends Handler {

    private static volatile MainHandler singleton;

    private MainHandler() {
        // Bound to the main looper, so posted work always runs on the UI thread, whatever thread
        // posts it.
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (singleton == null) {
            synchronized (MainHandler.class) {
                if (singleton == null) {
                    singleton = new MainHandler();
                }
            }
        }
        return singleton;
    }
}
