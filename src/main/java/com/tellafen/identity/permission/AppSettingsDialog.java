/*
 * Shows an alert whose text is a rationale string and whose OK button opens this app's page in the
 * system settings. The alert is built through Builder from the host activity and a string
 * resource. Cancel only dismisses the alert, and nothing is kept after show.
 */
package com.tellafen.identity.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The dialog that sends the user to the app's system settings after a permission was refused for good.
 */
public class AppSettingsDialog {
    private final Activity activity;
    private final String rationale;

    private AppSettingsDialog(Activity activity, String rationale) {
        this.activity = activity;
        this.rationale = rationale;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private String rationale;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setRationale(int resId) {
            // The string is resolved at once from the activity. Without this call, rationale stays
            // null and the alert has no message.
            rationale = activity.getString(resId);
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, rationale);
        }
    }
}
