// The example host: the part that Cordova's own activity plays for the page (the Cordova framework is not
// served by a registry). It loads the plug-ins com.belvalin.cordova.*, hands them a page's call and shows
// the answer. A call comes as Intent extras: plugin ("Judge" or "UrlOpener"), action, args (a JSON array).
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;

import com.belvalin.cordova.judge.Judge;
import com.belvalin.cordova.urlopener.UrlOpener;
import com.quasadex.yizhengqian.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class HostActivity extends Activity implements CordovaInterface {

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final SparseArray<CordovaPlugin> waiting = new SparseArray<CordovaPlugin>();
    private TextView callView;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cordova_host);
        callView = (TextView) findViewById(R.id.host_call);
        resultView = (TextView) findViewById(R.id.host_result);
        plugins.put("Judge", new Judge());
        plugins.put("UrlOpener", new UrlOpener());
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.cordova = this;
            plugin.pluginInitialize();
        }
        call(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        call(intent);
    }

    /** The page's call: the plug-in's execute, then what it returned and (later) what its callback answered. */
    private void call(Intent intent) {
        String name = intent.getStringExtra("plugin");
        CordovaPlugin plugin = name == null ? null : plugins.get(name);
        if (plugin == null) {
            return;
        }
        String action = intent.getStringExtra("action");
        resultView.setText("");
        CallbackContext callback = new CallbackContext() {
            @Override
            protected void send(final boolean ok, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultView.setText((ok ? "success: " : "error: ") + message);
                    }
                });
            }
        };
        try {
            String args = intent.getStringExtra("args");
            boolean valid = plugin.execute(action, new JSONArray(args == null ? "[]" : args), callback);
            callView.setText(name + "." + action + " -> " + valid);
        } catch (JSONException e) {
            callView.setText(name + "." + action + " -> " + e.getMessage());
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public android.content.Context getContext() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        waiting.put(requestCode, command);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CordovaPlugin plugin = waiting.get(requestCode);
        if (plugin != null) {
            waiting.remove(requestCode);
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
