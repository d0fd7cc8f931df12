/*
 * Shows a message as a short Toast in the given context.
 */
package com.quasadex.yizhengqian.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
