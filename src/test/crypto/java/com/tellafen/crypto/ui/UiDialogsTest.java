/*
 * Tests the SDK's choice, login, message box and progress dialogs by acting on them as a user
 * would. setUp writes the keystore alpha with subjects Ann and Bob into dirA. Tests build a
 * ProviderManager over the directories with UiKit.manager, start each blocking call through async
 * and wait for its dialog. They then set a choice or a PIN on the UI thread through onUi, press a
 * button and read the call's result or exception with get. pick records the labels it saw in
 * shown, which sortedShown sorts in place, and tearDown stops the UI thread after each test.
 */
package com.tellafen.crypto.ui;

import static com.tellafen.crypto.ui.UiKit.PIN;
import static com.tellafen.crypto.ui.UiKit.async;
import static com.tellafen.crypto.ui.UiKit.awaitDialog;
import static com.tellafen.crypto.ui.UiKit.click;
import static com.tellafen.crypto.ui.UiKit.get;
import static com.tellafen.crypto.ui.UiKit.onUi;
import static com.tellafen.crypto.ui.UiKit.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.imp.ui.ModalDialog;
import com.tellafen.crypto.imp.ui.UIThread;

import java.io.File;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's dialogs: choose, log in, message box and progress, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class UiDialogsTest {
    private Activity act;
    /**
     * dirB holds a keystore only when a test writes one, as chooseByDialogReturnsTheClickedItem
     * does.
     */
    private File dirA, dirB;
    /**
     * Holds the labels of the last choice dialog, set anew by each pick.
     */
    private List<String> shown;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        dirA = new File(act.getFilesDir(), "a");
        dirB = new File(act.getFilesDir(), "b");
        UiKit.keystore(dirA, "alpha", PIN, "CN=Ann,GIVENNAME=ann01", "CN=Bob,GIVENNAME=bob01");
    }

    @After
    public void tearDown() {
        UIThread.stopUIThread();
    }

    /** Runs call, waits for its choice dialog, records the labels shown, checks the one named label and confirms. */
    private <T> T pick(Callable<T> call, String label) throws Exception {
        // Clearing earlier dialogs ensures awaitDialog sees only the dialog of this call.
        ShadowDialog.reset();
        Future<T> f = async(call);
        AlertDialog d = awaitDialog(f);
        shown = new ArrayList<String>();
        // Every radio button in the dialog's window is a choice, and labels are trimmed before
        // they are compared and recorded.
        for (final RadioButton rb : views(d.getWindow().getDecorView(), RadioButton.class)) {
            shown.add(rb.getText().toString().trim());
            if (rb.getText().toString().trim().equals(label))
                onUi(new Runnable() { public void run() { rb.setChecked(true); } });
        }
        // Confirming makes the checked item the call's result, which get reads.
        click(d, DialogInterface.BUTTON_POSITIVE);
        return get(f);
    }

    private List<String> sortedShown() {
        // Sorts shown itself, for checks where only the set of labels matters and not their order.
        Collections.sort(shown);
        return shown;
    }

    @Test
    public void chooseByDialogReturnsTheClickedItem() throws Exception {
        // dirB gets the device beta with subject Cat, so both providers hold a device.
        UiKit.keystore(dirB, "beta", PIN, "CN=Cat,GIVENNAME=cat01");
        final ProviderManager pm = UiKit.manager(act, dirA, dirB);

        // Providers are labelled by their directory names, a and b.
        assertEquals("b", pick(() -> pm.selectProvider(), "b").getConfig().getName());
        assertEquals(Arrays.asList("a", "b"), shown);
        assertEquals("beta", pick(() -> pm.selectDevice(true), "beta").getName());
        assertEquals(Arrays.asList("alpha", "beta"), shown);
        assertEquals("Bob", pick(() -> pm.selectCert(true), "Bob").getSubjectItem("CN", 0));
        // Every certificate is listed here, two per subject, while the sign and encrypt choices
        // below show each subject once.
        assertEquals(Arrays.asList("Ann", "Ann", "Bob", "Bob", "Cat", "Cat"), sortedShown());
        Cert sign = pick(() -> pm.selectSignCert(true), "Cat");
        assertTrue(sign.isSignCert() && sign.getSubjectItem("CN", 0).equals("Cat"));
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), sortedShown());
        Cert enc = pick(() -> pm.selectEncryptCert(true), "Ann");
        assertTrue(enc.isEncryptCert() && enc.getSubjectItem("CN", 0).equals("Ann"));
        // The last chosen certificate is what getSelectCert returns.
        assertEquals(enc, pm.getSelectCert());

        // The first device is alpha, so its dialogs list only Ann and Bob, and its selectCert
        // shows their 4 certificates.
        final Device alpha = pm.getDevice(0);
        assertEquals("Bob", pick(() -> alpha.selectSignCert(true), "Bob").getSubjectItem("CN", 0));
        assertEquals(Arrays.asList("Ann", "Bob"), sortedShown());
        assertEquals("Ann", pick(() -> alpha.selectEncryptCert(true), "Ann").getSubjectItem("CN", 0));
        assertEquals("Ann", pick(() -> alpha.selectCert(true), "Ann").getSubjectItem("CN", 0));
        assertEquals(4, shown.size());
    }

    @Test
    public void oneItemIsTakenWithoutDialogNoneThrowsCancelThrows() throws Exception {
        final ProviderManager pm = UiKit.manager(act, dirA, dirB);
        // Both directories give a provider, even though dirB holds no keystore in this test.
        assertEquals(2, pm.getProviders().size());
        ShadowDialog.reset();
        assertEquals("alpha", pm.selectDevice(true).getName());          // dirB holds no device
        assertNull(ShadowDialog.getLatestDialog());

        ShadowDialog.reset();
        Future<Cert> f = async(() -> pm.selectSignCert(true));
        // Pressing the negative button makes the call throw CancelException.
        click((AlertDialog) awaitDialog(f), DialogInterface.BUTTON_NEGATIVE);
        try { get(f); fail(); } catch (CancelException expected) { }

        // The returned manager is not kept. Afterwards pm sees only provider b, which has neither
        // a device nor a certificate, and none of these calls shows a dialog.
        UiKit.manager(act, dirB);
        ShadowDialog.reset();
        assertEquals("b", pm.selectProvider().getConfig().getName());    // a single provider: no dialog
        try { pm.selectDevice(true); fail(); } catch (NoDeviceExistException expected) { }
        try { pm.selectCert(true); fail(); } catch (NoCertExistException expected) { }
        assertNull(ShadowDialog.getLatestDialog());
        // With no provider left, selectProvider throws NoSuchProviderException.
        pm.clearProviders();
        try { pm.selectProvider(); fail(); } catch (NoSuchProviderException expected) { }
    }

    /** Opens the login dialog of call, types pin, presses which; returns what the dialog showed. */
    private List<String> login(Callable<Object> call, final String pin, int which) throws Exception {
        ShadowDialog.reset();
        Future<Object> f = async(call);
        AlertDialog d = awaitDialog(f);
        List<String> texts = new ArrayList<String>();
        // The texts of all text views, labels and the PIN field alike, are read before the PIN is
        // typed, and the title is added last.
        for (TextView tv : views(d.getWindow().getDecorView(), TextView.class)) texts.add(tv.getText().toString().trim());
        texts.add(String.valueOf(shadowOf(d).getTitle()));
        // The first EditText in the window takes the PIN, which is set on the UI thread.
        final EditText edit = views(d.getWindow().getDecorView(), EditText.class).get(0);
        onUi(new Runnable() { public void run() { edit.setText(pin); } });
        click(d, which);
        get(f);
        return texts;
    }

    @Test
    public void loginByDialogWithTheTypedPin() throws Exception {
        ProviderManager pm = UiKit.manager(act, dirA);
        final Container c = pm.listContainer().get(0);
        // A container login shows the title and the certificate and password labels.
        List<String> texts = login(() -> { c.login(); return null; }, PIN, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts.toString(), texts.contains("数字证书登录") && texts.contains("证  书:") && texts.contains("密  码:"));
        assertTrue(c.getDevice().isLogined());

        final Device dev = c.getDevice();
        // After logout, a device login shows the device label and the device name padded with
        // ideographic spaces.
        dev.logout();
        texts = login(() -> { dev.login(); return null; }, PIN, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts.toString(), texts.contains("设    备:") && texts.contains("alpha　　　　"));
        assertTrue(dev.isLogined());
    }

    @Test
    public void wrongOrEmptyPinIsRefusedAndCancelEndsTheLogin() throws Exception {
        ProviderManager pm = UiKit.manager(act, dirA);
        final Container c = pm.listContainer().get(0);
        // Two wrong PINs and an empty one are each refused with the same message and count, and
        // the device stays logged out.
        for (String pin : new String[]{"0000", "9999", ""}) {
            try {
                login(() -> { c.login(); return null; }, pin, DialogInterface.BUTTON_POSITIVE);
                fail();
            } catch (PasswordWithRetryTimesException e) {
                assertEquals("数字证书密码错误，您还有6次重试机会", e.getMessage());
                // no count-down: the retry count lives in soConfig, which DES with its blank default key can't write or read
                assertEquals(6, e.getRetryTimes());
            }
            assertFalse(c.getDevice().isLogined());
        }
        try {
            // Cancelling fails the login even with the right PIN typed, with CancelException as
            // its cause.
            login(() -> { c.login(); return null; }, PIN, DialogInterface.BUTTON_NEGATIVE);
            fail();
        } catch (LoginException e) {
            assertTrue(e.getCause() instanceof CancelException);
        }
        assertFalse(c.getDevice().isLogined());
    }

    @Test
    public void messageBoxReturnsTheButtonAndProgressShowsAndCloses() throws Exception {
        // doModal returns the DialogInterface constant of the pressed button, for either of the
        // two buttons.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ShadowDialog.reset();
            Future<Integer> f = async(() -> MessageBox.Creator.create(act, "提示", "现在下载吗？",
                    new int[]{MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL}).doModal());
            AlertDialog d = awaitDialog(f);
            assertEquals("提示", shadowOf(d).getTitle().toString());
            assertEquals("现在下载吗？", shadowOf(d).getMessage().toString());
            click(d, which);
            assertEquals(which, (int) get(f));
        }

        // awaitDialog is given no future here, because beginProgress runs on the test thread and
        // has already returned.
        Progress p = Progress.Creator.create(act);
        p.setContext(act);
        ShadowDialog.reset();
        p.beginProgress("下载", "正在下载", 100);
        ProgressDialog d = awaitDialog(null);
        assertEquals("正在下载", shadowOf(d).getMessage().toString());
        p.doProgress(10);
        p.endProgress();
        // Closing may lag behind endProgress, so the dialog is polled up to 100 times at 20 ms, 2
        // seconds in all.
        for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(20);
        assertFalse(d.isShowing());
    }

    @Test
    public void aDialogThatFailsToShowReleasesItsCaller() throws Exception {
        final TextView view = new TextView(act);
        new LinearLayout(act).addView(view);   // the view has a parent already, so show() throws
        // doModal must return normally within 10 seconds. A call still waiting then makes get
        // throw TimeoutException, and an exception from doModal fails the test too.
        async(() -> { new ModalDialog(act, "提示", view).doModal(); return null; }).get(10, TimeUnit.SECONDS);
    }
}
