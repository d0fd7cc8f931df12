/*
 * Gives an activity's status bar a solid color.
 */
package com.quasadex.yizhengqian.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class MyStatusBarUtil {

    public static void setStatusColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag has to be cleared and bar backgrounds drawn by the window, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
