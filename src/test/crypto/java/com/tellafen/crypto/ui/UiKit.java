/*
 * Sets up and drives UI tests against file-backed devices. keystore writes BKS files of
 * self-signed RSA entries, manager resets the shared ProviderManager to one file provider per
 * folder, and async runs the SDK call on a thread that has a Looper. While that call waits on a
 * dialog, awaitDialog polls Robolectric for it, and click and onUi act on it from the SDK's UI
 * thread. views finds widgets inside the dialog, and get collects the call's outcome with the
 * call's own exception unwrapped.
 */
package com.tellafen.crypto.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.imp.file.FileTypeConfig;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.ui.UIOperation;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.FileType;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;

import org2.bouncycastle.asn1.x509.KeyUsage;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.asn1.x509.X509Name;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/** Test kit: key store files as a user's device holds them, a manager over them, and a user's hands on the dialogs. */
public class UiKit {
    public static final String PIN = "1234";

    /** A BKS key store file dir/label.keystore (store password 123456); per subject a signing and an encryption certificate under key password pin. */
    public static File keystore(File dir, String label, String pin, String... subjects) throws Exception {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so repeat calls are harmless.
        Security.addProvider(new BouncyCastleProvider());
        dir.mkdirs();
        KeyStore ks = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        // Loading with a null stream creates an empty store.
        ks.load(null, null);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        // n runs across all subjects and both usages, so serials and aliases count k1, k2 and so
        // on: with two subjects, k1 and k3 are signing entries and k2 and k4 encryption entries.
        int n = 0;
        for (String subject : subjects) {
            for (int usage : new int[]{KeyUsage.digitalSignature, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment}) {
                KeyPair kp = kpg.generateKeyPair();
                X509V3CertificateGenerator g = new X509V3CertificateGenerator();
                g.setSerialNumber(BigInteger.valueOf(++n));
                // Issuer and subject are the same name and each certificate is signed with its own
                // key pair, so each one is self-signed.
                g.setIssuerDN(new X509Name(subject));
                g.setSubjectDN(new X509Name(subject));
                // 86400000 ms is one day, so validity runs from a day before now to 365 days
                // after.
                g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
                g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
                g.setPublicKey(kp.getPublic());
                g.setSignatureAlgorithm("SHA1WithRSA");
                // The key usage extension is marked critical.
                g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
                X509Certificate cert = g.generate(kp.getPrivate());
                // Each entry is protected by pin, while the file itself is stored under
                // ProviderFile.KEYSTORE_PASSWORD.
                ks.setKeyEntry("k" + n, kp.getPrivate(), pin.toCharArray(), new X509Certificate[]{cert});
            }
        }
        File f = new File(dir, label + ".keystore");
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        }
        return f;
    }

    /** The shared manager, emptied, holding one file provider per root folder (named by the folder). */
    public static ProviderManager manager(Context context, File... roots) throws Exception {
        ProviderManager pm = ProviderManager.Factory.getInstance(context);
        // These calls run in this order on the shared instance, so whatever an earlier test left
        // behind, the caller gets a manager holding only the providers added below.
        pm.finalize();
        pm.reset();
        pm.clearProviders();
        pm.setBManager(null);
        for (File root : roots) {
            root.mkdirs();
            // The provider takes the folder's name and the device name adds -device; only files
            // ending in .keystore are read, as BKS.
            pm.addProvider(new ProviderFile(new ProviderConfigFile(root.getName(), root.getName() + "-device", new Version(1, 0),
                    root.getPath(), new FileTypeConfig[]{new FileTypeConfig(".keystore", FileType.BKS)}, context)));
        }
        return pm;
    }

    /** Runs call on a caller's own thread; it has a Looper, as ContainerBase makes a Handler on the thread that lists containers. */
    public static <T> Future<T> async(Callable<T> call) {
        // The FutureTask is returned at once; whatever call throws is kept in it and comes out of
        // get.
        final FutureTask<T> task = new FutureTask<T>(call);
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare gives the new thread a Looper so a Handler can be created on it;
                // no loop is started.
                Looper.prepare();
                task.run();
            }
        }).start();
        return task;
    }

    /** Waits for a newly shown dialog (ShadowDialog.reset() before the action that opens it). */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T awaitDialog(Future<?> call) throws Exception {
        // Polls every 25 ms up to 200 times, about five seconds, and a dialog counts only while it
        // is showing. If the call has already finished, no dialog will come, so get rethrows the
        // call's exception or its result goes into the error message.
        for (int i = 0; i < 200; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) return (T) d;
            if (call != null && call.isDone()) throw new AssertionError("no dialog; the call ended with " + get(call));
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Runs r on the SDK's UI thread (where its dialogs live) and waits for it. */
    public static void onUi(final Runnable r) throws InterruptedException {
        // The latch is released in finally, so a Runnable that throws still ends the wait, though
        // its exception stays on the UI thread. Ten seconds without a release fail as a stuck UI
        // thread.
        final CountDownLatch done = new CountDownLatch(1);
        UIThread.getUIThread().postOperation(new UIOperation() {
            public void doOperation() {
                try { r.run(); } finally { done.countDown(); }
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("UI thread stuck");
    }

    public static void click(final AlertDialog d, final int which) throws InterruptedException {
        // The click runs on the UI thread; which is a button constant such as
        // DialogInterface.BUTTON_POSITIVE.
        onUi(new Runnable() { public void run() { d.getButton(which).performClick(); } });
    }

    public static <V extends View> List<V> views(View root, Class<V> cls) {
        List<V> found = new ArrayList<V>();
        // Depth-first: the root comes first, then each child's subtree in child order.
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return found;
    }

    public static <T> T get(Future<T> f) throws Exception {
        try {
            // Waits up to 20 seconds and then throws TimeoutException. An Exception thrown by the
            // call is rethrown as itself; an Error stays wrapped in the ExecutionException.
            return f.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }
}
