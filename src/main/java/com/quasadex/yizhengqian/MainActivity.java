package com.quasadex.yizhengqian;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The Cordova app's launcher: the page set by <content src> in res/xml/config.xml, with the plug-ins named there. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set from config.xml by CordovaActivity.onCreate, so the super call must
        // come first.
        loadUrl(launchUrl);
    }
}
