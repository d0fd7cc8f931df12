// Stand-in for org.apache.cordova.CordovaInterface of the Cordova framework (not served by a registry):
// only the members that the plug-ins com.belvalin.cordova.* call.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** What the host activity offers the plug-ins. */
public interface CordovaInterface {

    Activity getActivity();

    Context getContext();

    /** Starts the activity; its result goes back to the plug-in's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
