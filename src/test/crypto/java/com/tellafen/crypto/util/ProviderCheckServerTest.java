/*
 * Checks how a screen unlock is handled after the manager starts with a PKCS#11 token.
 * TokenProvider counts its initialize calls and lists one DevicePkcs11 while plugged, so each test
 * reads starts to see whether the manager was started again. With the token listed,
 * ACTION_USER_PRESENT changes nothing; once a listing finds no token, the next unlock starts the
 * provider a second time. With no token at the start, no unlock does so. tearDown stops the UI
 * thread after each test.
 */
package com.tellafen.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.imp.pkcs11.DevicePkcs11;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.ui.UiKit;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device watcher that the manager's start registers while a PKCS#11 token is listed. */
@RunWith(RobolectricTestRunner.class)
public class ProviderCheckServerTest {

    /** A PKCS#11 provider whose one token can be pulled out. */
    static class TokenProvider extends ProviderBase {
        boolean plugged = true;
        int starts;
        private final ProviderConfig config = new ProviderConfig("pkcs11-token", "USB token", new Version(1, 0)) { };

        public ProviderConfig getConfig() { return config; }

        public boolean initialize() { starts++; return super.initialize(); }

        public List<? extends Device> listDevices() {
            List<Device> devices = new ArrayList<Device>();
            // Each listing makes a new device, with a null second argument.
            if (plugged) devices.add(new DevicePkcs11(this, null));
            return devices;
        }
    }

    @After
    public void tearDown() {
        UIThread.stopUIThread();
    }

    private void unlockScreen(Activity act) {
        act.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast is delivered when the main looper runs, so the looper is idled before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenUnlockReinitialisesTheManagerOnceNoTokenIsListed() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // No root folders are given, so the manager starts with no file providers, only the token
        // added next.
        ProviderManager pm = UiKit.manager(act);
        TokenProvider token = new TokenProvider();
        pm.addProvider(token);
        pm.initialize(act);
        assertEquals(1, token.starts);
        assertTrue(pm.getDevices().get(0) instanceof DevicePkcs11);

        unlockScreen(act);                       // the token is still listed: nothing to do
        assertEquals(1, token.starts);

        token.plugged = false;
        // The manager must list again after the unplug, so that the following unlock sees the
        // empty listing.
        pm.listDevice();
        unlockScreen(act);                       // no token left: reset, finalize, initialize
        assertEquals(2, token.starts);
        // Both the manager and the token must be initialised again afterwards.
        assertTrue(pm.isInited() && token.isInitialized());
    }

    @Test
    public void withNoTokenAtTheStartNothingWatchesTheScreen() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ProviderManager pm = UiKit.manager(act);
        TokenProvider token = new TokenProvider();
        token.plugged = false;
        pm.addProvider(token);
        pm.initialize(act);
        unlockScreen(act);
        // The token was never listed, so the unlock leaves the count at the one start from
        // initialize.
        assertEquals(1, token.starts);
    }
}
