package com.tellafen.identity.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The identity pages that are open, so that finishAll can close the whole check at once.
 */
public class ActivityCollector {
    /**
     * Holds every added page until removeActivity or finishAll drops it.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Walks a copy, so the loop is unaffected if removeActivity changes the list while it
        // runs.
        for (Activity activity : new ArrayList<>(activities)) {
            // Pages already finishing are skipped. The list is emptied afterwards in every case.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
