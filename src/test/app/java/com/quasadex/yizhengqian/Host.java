package com.quasadex.yizhengqian;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.HostActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The example host started with a page's call, and the steps the tests take on the pages it opens. */
public final class Host {
    private Host() {
    }

    /** Starts the host as the launcher would, with the call in its Intent extras (what README's run does). */
    public static HostActivity call(String plugin, String action, String args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("plugin", plugin).putExtra("action", action).putExtra("args", args);
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("host: " + text(host, R.id.host_call) + " | " + text(host, R.id.host_result));
        return host;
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
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                found = i;
            }
        }
        return found;
    }

    public static ShadowActivity.IntentForResult nextForResult(Activity a, Class<?> c) {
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
        Object bridge = shadowOf((WebView) a.findViewById(webViewId)).getJavascriptInterface("jsInterface");
        Method m = bridge.getClass().getDeclaredMethod("H5ToAndroid", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (pages post from their worker threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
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
        com.tellafen.crypto.ProviderManager pm = com.tellafen.crypto.ProviderManager.Factory.getInstance(RuntimeEnvironment.getApplication());
        pm.reset();
        pm.finalize();
        pm.clearProviders();
    }
}
