/*
 * A static list of activities that callers register and unregister; a duplicate add stays twice,
 * and remove drops only one entry.
 */
package com.quasadex.yizhengqian.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开的页面
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
