/*
 * Drives the WebView bridge the way page script would: js() finds a public method by name and
 * argument count, and it fails the test unless that method carries @JavascriptInterface. The first
 * test shows the WKCertManager constructor refusing the placeholder licence without registering
 * anything. It then builds a manager without running its constructor and registers it. Through
 * that manager it walks devices, login, certificates, signing, encryption, key handling and
 * streamed ciphering. Where a call is licence-gated, the test checks the error flag and performs
 * the step itself through reflection. The second test checks that a refused bridge does not shut
 * down the shared ProviderManager.
 */
package com.tellafen.crypto.webkit;

import static com.tellafen.crypto.ui.UiKit.PIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.file.SymCrypterFile;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.ui.UiKit;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WebView bridge, called as a page calls it (only @JavascriptInterface methods are reachable). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Runs after every test, so the UIThread started during one test is not still running when the
     * next begins.
     */
    @After
    public void tearDown() {
        UIThread.stopUIThread();
    }

    /** What a page's call does: finds the method by name and arity, refused unless it carries @JavascriptInterface. */
    private static Object js(Object target, String name, Object... args) throws Exception {
        // getMethods also lists inherited public methods, and only the name and argument count are
        // matched, so the first overload with that count wins.
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // The check comes before invoke, so a method a page can't reach fails the test
                // instead of being called.
                assertTrue(name + " is not reachable from a page", m.isAnnotationPresent(JavascriptInterface.class));
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * getDeclaredField looks only in the target's own class, and setAccessible lets private fields
     * be written.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Returns a crypter whose cipher is already initialised for the given mode, key and IV, ready
     * for the streaming calls to use.
     */
    private static SymCrypterFile crypter(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new SymCrypterFile(cipher, "AES/CBC/PKCS5Padding");
    }

    @Test
    public void startIsRefusedAndAPageReachesDevicesCertsAndKeysBehindIt() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(act.getFilesDir(), "wk");
        UiKit.keystore(dir, "alpha", PIN, "CN=Ann,GIVENNAME=ann01");
        UiKit.manager(act, dir);
        WebView webView = new WebView(act);
        try {
            new WKCertManager(act, webView);
            fail();
        } catch (CryptoConfigException refused) {
            // the placeholder licence "YOUR_LICENSE_KEY" is refused: the start ends here and no page gets the bridge
        }
        // Null here shows the constructor threw before addJavascriptInterface was reached.
        assertNull(shadowOf(webView).getJavascriptInterface("WKCertManager"));

        // behind the check: the manager as its constructor holds it, joined to the WebView as the constructor then does
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // allocateInstance creates the object without running any constructor, so every field
        // stays null until set() fills in the ones the calls below read.
        WKCertManager m = (WKCertManager) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WKCertManager.class);
        set(m, "error", "");
        set(m, "webView", webView);
        set(m, "context", act);
        webView.addJavascriptInterface(m, "WKCertManager");
        // The shadow hands back the object registered under that name, which is what a page would
        // call.
        Object page = shadowOf(webView).getJavascriptInterface("WKCertManager");

        js(page, "loadDevice");
        assertEquals(1, js(page, "getDeviceCount"));
        assertEquals(2, js(page, "getCertCount"));
        Object dev = js(page, "getDevice", "0");
        assertEquals("alpha", js(dev, "getName"));
        js(dev, "login", "0000");
        // The wrong PIN "0000" leaves this retry-count message; cleanError is needed before the
        // next login, because hasError is checked right after it.
        assertEquals("数字证书密码错误，您还有6次重试机会", js(page, "getError"));
        js(page, "cleanError");
        js(dev, "login", PIN);
        assertFalse((Boolean) js(page, "hasError"));

        WKCert sign = (WKCert) js(dev, "getSignCert", "0");
        assertTrue((Boolean) js(sign, "isLogined"));
        assertEquals("Ann", js(sign, "getSubjectItem", "CN", "0"));
        // Item "7" reads the GIVENNAME value set in the keystore subject.
        assertEquals("ann01", js(sign, "getSubjectItem", "7", "0"));
        assertEquals("", js(sign, "signText", "你好", "SHA1WithRSA"));          // licence-gated: refused
        assertTrue((Boolean) js(page, "hasError"));
        js(page, "cleanError");
        // The signature is made over GBK bytes, so the true result below shows verifySignatureText
        // encodes its text the same way.
        Signer signer = sign.getCert().getContainer().createSigner("SHA1WithRSA");   // sign's own steps after its check
        signer.signUpdate("你好".getBytes("gbk"));
        String sig = Base64.encodeToString(signer.signFinal(), Base64.DEFAULT);
        assertTrue((Boolean) js(sign, "verifySignatureText", "你好", sig, "SHA1WithRSA"));
        // Changing one character makes the check fail.
        assertFalse((Boolean) js(sign, "verifySignatureText", "你坏", sig, "SHA1WithRSA"));

        Object enc = js(dev, "getEncryptCert", "0");
        assertEquals("机密文件", js(enc, "decryptText", js(enc, "encryptText", "机密文件")));
        String b64 = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        // The result is compared with a NO_WRAP string, so decryptB64 must return its Base64
        // without line breaks.
        assertEquals(b64, js(enc, "decryptB64", js(enc, "encryptB64", b64)));

        SKey key = (SKey) js(dev, "generateKey", "k1", "8");                   // 8: AES/CBC/PKCS5Padding
        assertArrayEquals(key.getKey(), ((SKey) js(dev, "getKey", "k1")).getKey());
        String keyB64 = (String) js(dev, "exportKeyB64", key);
        assertArrayEquals(key.getKey(), ((SKey) js(dev, "importKeyB64", "k2", "8", keyB64)).getKey());
        js(dev, "deleteKey", key);
        assertFalse((Boolean) js(page, "hasError"));
        // After deleteKey, a lookup by the same name gives null.
        assertNull(js(dev, "getKey", "k1"));
        // The flag is cleared here so that the hasError below can come only from encryptInitB64.
        js(page, "cleanError");

        // A 16-byte IV, one AES block.
        byte[] iv = new byte[16];
        js(dev, "encryptInitB64", "8", key, Base64.encodeToString(iv, Base64.DEFAULT));   // licence-gated: refused
        assertTrue((Boolean) js(page, "hasError"));
        // 44 bytes, which PKCS5 padding brings to 48 ciphertext bytes. The test joins the update
        // and final outputs, so it does not depend on how they are split.
        byte[] data = "streamed data, more than two AES blocks long".getBytes("utf-8");
        set(dev, "defaultCrypter", crypter(Cipher.ENCRYPT_MODE, key.getKey(), iv));   // the crypter the init makes after its check
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        ct.write(Base64.decode((String) js(dev, "encryptUpdateB64", Base64.encodeToString(data, Base64.DEFAULT)), Base64.DEFAULT));
        ct.write(Base64.decode((String) js(dev, "encryptFinalB64"), Base64.DEFAULT));
        // The streamed result must equal a one-shot encryption by a fresh crypter with the same
        // key and IV.
        assertArrayEquals(crypter(Cipher.ENCRYPT_MODE, key.getKey(), iv).symCrypt(data), ct.toByteArray());
        set(dev, "defaultCrypter", crypter(Cipher.DECRYPT_MODE, key.getKey(), iv));
        ByteArrayOutputStream pt = new ByteArrayOutputStream();
        pt.write(Base64.decode((String) js(dev, "decryptUpdateB64", Base64.encodeToString(ct.toByteArray(), Base64.DEFAULT)), Base64.DEFAULT));
        pt.write(Base64.decode((String) js(dev, "decryptFinalB64"), Base64.DEFAULT));
        assertArrayEquals(data, pt.toByteArray());
    }

    @Test
    public void aBridgeLeftToTheCollectorLeavesTheSharedManagerRunning() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ProviderManager pm = UiKit.manager(act, new File(act.getFilesDir(), "wk"));
        pm.initialize();
        try {
            new WKCertManager(act, new WebView(act));
            fail();
        } catch (CryptoConfigException refused) {
            // nothing holds the refused bridge now
        }
        // Collects up to 20 times; the loop ends early only if the manager was shut down.
        for (int i = 0; i < 20 && pm.isInited(); i++) {
            System.gc();
            System.runFinalization();
        }
        // Collecting the unreferenced, refused bridge must leave the manager initialised.
        assertTrue(pm.isInited());
    }
}
