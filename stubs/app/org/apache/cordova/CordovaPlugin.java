// Stand-in for org.apache.cordova.CordovaPlugin of the Cordova framework (not served by a registry):
// only the members that the plug-ins com.belvalin.cordova.* use.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/** A plug-in: the host sets cordova, calls pluginInitialize once, then execute for each call of the page. */
public class CordovaPlugin {

    public CordovaInterface cordova;

    /** Runs the page's action; false means the action is not valid. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    protected void pluginInitialize() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onDestroy() {
    }
}
