package com.elsavik.taibian.managers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of open activities. Activities are added when created and removed when destroyed
 * by the start wiring.
 */
public class AppManager {

    /**
     * Volatile, so a thread that skips the lock in getAppManager sees only a fully built instance.
     */
    private static volatile AppManager singleton;
    /**
     * Has no lock. Adds and removes come from activity callbacks, which run on the main thread.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getAppManager() {
        if (singleton == null) {
            synchronized (AppManager.class) {
                if (singleton == null) {
                    singleton = new AppManager();
                }
            }
        }
        return singleton;
    }

    public void addActivity(Activity activity) {
        // Duplicates are skipped, so a single removeActivity clears the entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity except the given one.
     */
    public void finishAllActivityExceptActivity(Activity activity) {
        // Loops over a copy, so a removeActivity that runs during the loop cannot change the list
        // being walked.
        List<Activity> items = new ArrayList<>(activities);
        for (Activity item : items) {
            // Compared by identity, not equals.
            if (item != activity) {
                item.finish();
            }
        }
    }

    /**
     * Finishes every open activity.
     */
    public void finishAllActivity() {
        List<Activity> items = new ArrayList<>(activities);
        for (Activity item : items) {
            item.finish();
        }
    }
}
