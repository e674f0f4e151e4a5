package com.elsavik.taibian.tools;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the activity in the foreground. The app context must be set
 * before any manager is built, since managers read it in their field initialisers; the current
 * activity is set each time an activity comes to the front.
 */
public class ContextVal {

    /**
     * Held strongly, so only the application context belongs here; it lives as long as the
     * process.
     */
    private static Context appContext;
    // Weak, so a finished activity is not kept alive by this holder.
    private static WeakReference<Context> currentContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * The activity now in the foreground.
     */
    public static void setContext(Context context) {
        currentContext = new WeakReference<>(context);
    }

    /**
     * The activity in the foreground, or the app context when no activity has been set.
     */
    public static Context getContext() {
        // get() returns null once the activity has been collected, and the method then falls back
        // to the app context.
        Context context = currentContext == null ? null : currentContext.get();
        if (context == null) {
            // This is still null if setAppContext has not been called yet.
            return appContext;
        }
        return context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Glide may not be started on a destroyed or finishing activity, nor with no context.
     */
    public static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        // A context that is not an activity passes whenever it is not null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    public static int dp2px(float dp) {
        // Uses the system display metrics, so it works before any activity exists.
        return Dimen.dpToPixel(dp);
    }
}
