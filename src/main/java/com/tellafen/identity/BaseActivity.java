package com.tellafen.identity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellafen.identity.util.ActivityCollector;

/**
 * Base of the identity pages: each page registers with ActivityCollector while it lives, so that the end of
 * the check can close them all.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, for as long as the page lives.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed on destroy, so the collector holds no pages that are already gone.
        ActivityCollector.removeActivity(this);
    }
}
