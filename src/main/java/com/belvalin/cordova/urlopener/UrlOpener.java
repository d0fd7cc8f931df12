/*
 * Opens the URL given as the first argument in OpenerActivity, whatever the action name is, and
 * logs the action and each argument first.
 */
package com.belvalin.cordova.urlopener;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 在 OpenerActivity 中打开传入的 URL
 */
public class UrlOpener extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("name====", action);
        for (int i = 0; i < args.length(); i++) {
            Log.i("args:", args.get(i).toString());
        }
        // With no arguments, getString throws JSONException out of execute.
        String url = args.getString(0);
        // An empty URL returns false; in neither case is callbackContext used, and the activity is
        // started without waiting for a result.
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(cordova.getContext(), OpenerActivity.class);
            intent.putExtra("url", url);
            cordova.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }
}
