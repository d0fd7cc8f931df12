package com.tellafen.crypto.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Package installation helpers.
 */
public class PackageUtil {

    /**
     * Request code the Activity receives in onActivityResult for the install screen.
     */
    public static final int REQUEST_INSTALL = 0;

    /**
     * Asks the system installer to install the apk file; from an Activity the result comes back to
     * it with REQUEST_INSTALL.
     */
    public static void startInstallForResult(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_INSTALL);
        } else {
            // Starting an activity from a non-Activity context needs a new task; no result is
            // delivered in this case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
