package com.elsavik.taibian;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.managers.AppManager;
import com.elsavik.taibian.tools.Constants;
import com.elsavik.taibian.tools.ContextVal;

/**
 * Gives ContextVal the app context and the activity in front, keeps AppManager's list of open
 * activities, and sends kAppInOutNotification when the app goes to the background and comes back.
 */
public class JAApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Started but not yet stopped activities; 0 means none is visible.
     */
    private int startedCount;
    /**
     * Becomes true only when the background notice is sent, so the first start at launch sends no
     * return notice.
     */
    private boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextVal.setAppContext(this);
        // Registered in onCreate, which runs before any activity is created, so the first activity
        // is counted too.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppManager.getAppManager().addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count before this start, so only the first visible activity
        // after a background notice sends the return notice.
        if (startedCount++ == 0 && inBackground) {
            sendAppInOut(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The resumed activity becomes the current context.
        ContextVal.setContext(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A screen rebuilt for a configuration change does not leave the foreground.
        if (--startedCount == 0 && !activity.isChangingConfigurations()) {
            sendAppInOut(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppManager.getAppManager().removeActivity(activity);
    }

    private void sendAppInOut(boolean isEnterBackground) {
        // The flag is updated before the broadcast, so the next start already sees it.
        inBackground = isEnterBackground;
        Intent intent = new Intent(Constants.kAppInOutNotification);
        intent.putExtra("isEnterBackground", isEnterBackground);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
