package com.quasadex.yizhengqian;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A page's call through Cordova in the app's launcher, and the steps the tests take on the pages it opens. */
public final class Host {
    private Host() {
    }

    /** One call of the page: the activity it runs in, what execute returned and what the plug-in's callback answered. */
    public static final class Call extends CallbackContext {
        /**
         * The MainActivity this call ran in, so tests can read the pages it started.
         */
        public final MainActivity main;
        public boolean valid;
        public String answer = "";

        Call(MainActivity main, CordovaWebView view, String callbackId) {
            super(callbackId, view);
            this.main = main;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Only the first result is recorded. Later results after the context finishes leave
            // answer unchanged.
            if (!isFinished()) {
                // getStatus returns an int, hence the comparison with ordinal().
                answer = (result.getStatus() == PluginResult.Status.OK.ordinal() ? "success: " : "error: ") + result.getStrMessage();
            }
            super.sendPluginResult(result);
        }
    }

    /**
     * The page's cordova.exec(success, error, service, action, args): MainActivity started as the launcher starts it,
     * the call handed to the plug-in that its CordovaWebView's PluginManager loads from config.xml.
     */
    public static Call call(String service, String action, String args) throws JSONException {
        // A fresh MainActivity for each call, started as the launcher starts it. setup() runs
        // create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        CordovaWebView view = ReflectionHelpers.getField(main, "appView");
        // The callback id is the service name followed by "0".
        Call call = new Call(main, view, service + "0");
        // execute returns false when the plug-in does not take the action.
        call.valid = view.getPluginManager().getPlugin(service).execute(action, args, call);
        // Runs what the plug-in posted to the main thread before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("exec: " + service + "." + action + " -> " + call.valid + " | " + call.answer);
        return call;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The last page of class c that a started (null if none). */
    public static Intent next(Activity a, Class<?> c) {
        Intent found = null;
        // Drains every started intent and returns the last match. Non-matching intents are
        // consumed too, so a later next on the same activity will not see them.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                found = i;
            }
        }
        return found;
    }

    public static ShadowActivity.IntentForResult nextForResult(Activity a, Class<?> c) {
        // Stops at the first match and leaves later intents queued. Earlier non-matching ones are
        // consumed.
        for (ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult(); i != null;
             i = shadowOf(a).getNextStartedActivityForResult()) {
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The H5 page answers through the JavaScript interface that the page's activity registered. */
    public static void page(Activity a, int webViewId, String json) throws Exception {
        // The page's activity registers the interface as "jsInterface". H5ToAndroid may not be
        // public, hence reflection with setAccessible.
        Object bridge = shadowOf((WebView) a.findViewById(webViewId)).getJavascriptInterface("jsInterface");
        Method m = bridge.getClass().getDeclaredMethod("H5ToAndroid", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
        // Idling lets the page's reaction run before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (pages post from their worker threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 25 ms, about 15 s of sleep, before timing out.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The SDK's manager is one per process: drop what a test left in it. */
    public static void stopSdk() throws Exception {
        // The manager is shared by every test in the process. These calls drop its state so the
        // next test starts without it.
        com.tellafen.crypto.ProviderManager pm = com.tellafen.crypto.ProviderManager.Factory.getInstance(RuntimeEnvironment.getApplication());
        pm.reset();
        pm.finalize();
        pm.clearProviders();
    }
}
