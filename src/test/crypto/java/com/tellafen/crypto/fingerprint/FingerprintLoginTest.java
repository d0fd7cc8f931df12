/*
 * Robolectric tests of fingerprint login for a container, driving the biometric prompt shadow
 * through success, cancel, a failed touch and a lockout. setUp builds the activity on the main
 * looper, fakes fingerprint hardware with one enrolled finger, and opens the first listed
 * container. It then switches fingerprint login on by answering the PIN dialog and logs out. Each
 * test starts a login on a worker thread with async, completes the shadow prompt, and checks the
 * LoginException and the static BiometricPromptManager.code. The last test sets zero enrolled
 * fingerprints, after which the PIN dialog appears instead of the prompt.
 */
package com.tellafen.crypto.fingerprint;

import static com.tellafen.crypto.ui.UiKit.PIN;
import static com.tellafen.crypto.ui.UiKit.async;
import static com.tellafen.crypto.ui.UiKit.awaitDialog;
import static com.tellafen.crypto.ui.UiKit.click;
import static com.tellafen.crypto.ui.UiKit.get;
import static com.tellafen.crypto.ui.UiKit.onUi;
import static com.tellafen.crypto.ui.UiKit.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.ui.UiKit;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Fingerprint login through BiometricPromptManager (Api28 on SDK 35). The prompt's results come on the main
 * thread, whose ContinueLoop wakes the caller waiting in startWait: so the main looper runs on its own thread here.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FingerprintLoginTest {
    /**
     * Built on the main looper thread in setUp; it is the Context for every login call.
     */
    private Activity act;
    /**
     * The first container the manager lists, shared by all tests; setUp leaves it logged out with
     * fingerprint login switched on.
     */
    private Container c;

    @Before
    public void setUp() throws Exception {
        // One-element array, because the lambda posted to the main looper cannot assign a local
        // variable.
        final Activity[] a = new Activity[1];
        final CountDownLatch made = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> { a[0] = Robolectric.buildActivity(Activity.class).setup().get(); made.countDown(); });
        // Waits up to 20 seconds for the main looper to build the activity, and fails setUp if it
        // has not.
        assertTrue(made.await(20, TimeUnit.SECONDS));
        act = a[0];
        FingerprintManager fm = act.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sfm = Shadow.extract(fm);
        // Hardware present plus one enrolled finger make isSupportFp and hasEnrolls true, as
        // asserted below.
        sfm.setIsHardwareDetected(true);
        sfm.setDefaultFingerprints(1);
        File dir = new File(act.getFilesDir(), "fp");
        UiKit.keystore(dir, "alpha", PIN, "CN=Ann,GIVENNAME=ann01");
        new File(Environment.getExternalStorageDirectory(), "tellafen").mkdirs();   // where storePwd writes ann01.xml
        ProviderManager pm = UiKit.manager(act, dir);
        pm.initialize(act);
        assertTrue(pm.isSupportFp() && pm.hasEnrolls());
        c = get(async(() -> pm.listContainer().get(0)));   // a caller's thread with a Looper
        // switch fingerprint login on: it logs in by the PIN dialog, then stores the PIN
        ShadowDialog.reset();
        // The call blocks until the PIN dialog is answered, so it runs on a worker thread while
        // this thread finds the dialog and fills it in.
        Future<Object> f = async(() -> { c.getDevice().setBiometricSettingEnable(act, true); return null; });
        AlertDialog d = awaitDialog(f);
        // The first EditText in the dialog's view tree is taken as the PIN field.
        final EditText edit = views(d.getWindow().getDecorView(), EditText.class).get(0);
        onUi(() -> edit.setText(PIN));
        click(d, DialogInterface.BUTTON_POSITIVE);
        get(f);
        assertTrue(c.getDevice().isBiometricSettingEnable(act));
        // Logging out here means every test starts logged out, with the biometric setting still
        // stored.
        c.getDevice().logout();
    }

    @After
    public void tearDown() {
        UIThread.stopUIThread();
    }

    /** Starts Container.login(Context) and waits until its system prompt is up. */
    private Future<Object> loginByFingerprint() throws Exception {
        Future<Object> f = async(() -> { ((ContainerBase) c).login(act); return null; });
        // Polls up to 200 times at 25 ms, about 5 seconds, until the shadow shows a current
        // prompt; if none appears, the loop just ends.
        for (int i = 0; i < 200 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) Thread.sleep(25);
        assertTrue(c.getDevice().isFpOn());
        return f;
    }

    @Test
    public void fingerprintSuccessLogsInWithTheStoredPasswordWhichDesCannotStore() throws Exception {
        // storePwd(GIVENNAME, PIN) = writeXml(DES.encrypt(PIN)): DES with its blank default key throws, nothing is stored
        assertFalse(new File(Environment.getExternalStorageDirectory(), "tellafen/ann01.xml").exists());
        Future<Object> f = loginByFingerprint();
        // Success reaches the stored-password path that the comments below describe.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        try {
            get(f);
            // fail() throws an AssertionError, which the LoginException catch does not take, so a
            // login that succeeds fails the test.
            fail();
        } catch (LoginException e) {
            // onSucceeded: exportPwd("ann01") gives "" and login("") is refused; Api28 turns that into onError(-1)
            assertEquals("数字证书密码错误，您还有6次重试机会", e.getDetailMessage());
            assertEquals(-1, BiometricPromptManager.code);
        }
        assertFalse(c.getDevice().isLogined());
    }

    @Test
    public void cancelEndsTheWaitAndAFailedTouchLeavesThePromptForAnother() throws Exception {
        Future<Object> f = loginByFingerprint();
        // Cancelling reports BIOMETRIC_ERROR_CANCELED, which ends the caller's wait with a
        // LoginException.
        ShadowBiometricPrompt.cancelCurrentSession();
        try { get(f); fail(); } catch (LoginException e) {
            assertEquals(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, BiometricPromptManager.code);
        }

        // The cancelled session is over, so a second login is needed to get a new prompt.
        f = loginByFingerprint();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        // Gives the failed touch 300 ms to reach the callback before checking that the login is
        // still waiting.
        Thread.sleep(300);
        assertFalse(f.isDone());                 // onFailed: the prompt stays for another finger
        // The lockout error's text becomes the LoginException's detail message, as asserted below.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "too many attempts");
        try { get(f); fail(); } catch (LoginException e) {
            assertEquals("too many attempts", e.getDetailMessage());
        }
        assertFalse(c.getDevice().isLogined());
    }

    @Test
    public void aResultBeforeTheWaitEndsItAndLeavesTheCallbackThreadFree() throws Exception {
        // ContinueLoop runs before startWait on the same worker, so the test passes only if
        // startWait returns without blocking.
        final BiometricPromptManager m = BiometricPromptManager.from(act);
        get(async(() -> { m.ContinueLoop(); m.startWait(); return null; }));   // the result came first, as an immediate lockout does
    }

    @Test
    public void withNoFingerprintEnrolledEveryLoginFallsBackToThePinDialog() throws Exception {
        ShadowFingerprintManager sfm = Shadow.extract(act.getSystemService(FingerprintManager.class));
        // Zero enrolled fingerprints while the biometric setting stays on from setUp.
        sfm.setDefaultFingerprints(0);
        final ContainerBase cb = (ContainerBase) c;
        // Each of the three login entry points must show the PIN dialog and end logged in.
        for (Callable<Object> call : Arrays.<Callable<Object>>asList(
                () -> { cb.login(act); return null; },
                () -> { cb.login((ContainerBase.LoginResultListener) null); return null; },
                () -> { cb.getDevice().login(); return null; })) {
            // Clears the previously recorded dialog, so awaitDialog finds this round's dialog.
            ShadowDialog.reset();
            Future<Object> f = async(call);
            AlertDialog d = awaitDialog(f);
            final EditText edit = views(d.getWindow().getDecorView(), EditText.class).get(0);
            onUi(() -> edit.setText(PIN));
            click(d, DialogInterface.BUTTON_POSITIVE);
            get(f);
            assertTrue(c.getDevice().isLogined());
            c.getDevice().logout();
        }
    }
}
