package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org2.bouncycastle.asn1.x509.KeyUsage;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test input: a test CA, and the key stores of two file devices in the folder where ProviderFile
 * looks (files dir/tellafen): alice.keystore (BKS: RSA container "Alice" and SM2 container "Bob",
 * each with a sign and an encryption key pair) and carol.p12 (PKCS#12: RSA sign key of "Carol").
 * Key passwords are the PIN; the BKS file itself is locked with "123456" as DeviceFile opens it.
 * Also starts the SDK as the app does: manager, providers from the crypto.xml asset, initialize.
 */
final class Fixture {
    static final String BC2 = BouncyCastleProvider.PROVIDER_NAME;
    static final String PIN = "1234";
    static final String ALICE = "CN=Alice,O=Tellafen Test,C=CN,GIVENNAME=alice";
    static final String BOB = "CN=Bob,O=Tellafen Test,C=CN,GIVENNAME=bob";
    static final String CAROL = "CN=Carol,O=Tellafen Test,C=CN,GIVENNAME=carol";
    static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    static final int ENC = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

    /** What the test Login types as PIN. */
    static String typedPin = PIN;

    static KeyPair caKeys;
    static X509Certificate caCert;
    static KeyPair otherCaKeys;
    static X509Certificate otherCaCert;
    private static KeyPair aliceSign, aliceEnc, bobSign, bobEnc, carolSign;
    private static long serial = 100;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC2);
        g.initialize(bits);
        return g.generateKeyPair();
    }

    static KeyPair sm2() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC2);
        g.initialize(SM2KeyPairGenerator.GetParameterSpec());
        return g.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, int usage)
            throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial++));
        g.setIssuerDN(new X509Principal(issuer));
        g.setSubjectDN(new X509Principal(subject));
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA1WithRSAEncryption");
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
        return g.generate(issuerKey, BC2);
    }

    static X509Certificate issue(String subject, PublicKey key, int usage) throws Exception {
        return cert(subject, key, "CN=Test CA,O=Tellafen Test,C=CN", caKeys.getPrivate(), usage);
    }

    private static synchronized void keys() throws Exception {
        if (caKeys != null) {
            return;
        }
        KeyPair ca = rsa(1024);
        caCert = cert("CN=Test CA,O=Tellafen Test,C=CN", ca.getPublic(), "CN=Test CA,O=Tellafen Test,C=CN",
                ca.getPrivate(), KeyUsage.keyCertSign);
        otherCaKeys = rsa(1024);
        otherCaCert = cert("CN=Other CA,C=CN", otherCaKeys.getPublic(), "CN=Other CA,C=CN",
                otherCaKeys.getPrivate(), KeyUsage.keyCertSign);
        aliceSign = rsa(1024);
        aliceEnc = rsa(1024);
        bobSign = sm2();
        bobEnc = sm2();
        carolSign = rsa(1024);
        caKeys = ca;
    }

    static File dir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "tellafen");
        dir.mkdirs();
        return dir;
    }

    static void store(KeyStore ks, File file, String password) throws Exception {
        OutputStream out = new FileOutputStream(file);
        ks.store(out, password.toCharArray());
        out.close();
    }

    static void entry(KeyStore ks, String alias, KeyPair keys, X509Certificate cert) throws Exception {
        ks.setKeyEntry(alias, keys.getPrivate(), PIN.toCharArray(), new Certificate[] {cert, caCert});
    }

    /** Writes alice.keystore and carol.p12 into the devices folder. */
    static void writeStores(Context ctx) throws Exception {
        keys();
        KeyStore bks = KeyStore.getInstance("BKS", BC2);
        bks.load(null, null);
        entry(bks, "alice-sign", aliceSign, issue(ALICE, aliceSign.getPublic(), SIGN));
        entry(bks, "alice-enc", aliceEnc, issue(ALICE, aliceEnc.getPublic(), ENC));
        entry(bks, "bob-sign", bobSign, issue(BOB, bobSign.getPublic(), SIGN));
        entry(bks, "bob-enc", bobEnc, issue(BOB, bobEnc.getPublic(), ENC));
        store(bks, new File(dir(ctx), "alice.keystore"), "123456");

        KeyStore p12 = KeyStore.getInstance("PKCS12", BC2);
        p12.load(null, null);
        entry(p12, "carol", carolSign, issue(CAROL, carolSign.getPublic(), SIGN));
        store(p12, new File(dir(ctx), "carol.p12"), PIN);
    }

    /** The SDK's start, as the app reaches it; logins type typedPin. */
    static ProviderManager start(Context ctx) throws Exception {
        typedPin = PIN;
        ProviderManager pm = ProviderManager.Factory.getInstance(ctx);
        pm.addProvidersFromLocal(ctx, "crypto.xml");
        pm.setDefaultLogin(new Login() {
            public void login(Device device, Container container) throws com.tellafen.crypto.exception.LoginException,
                    com.tellafen.crypto.exception.ConnectionException {
                device.login(typedPin);
            }

            public void setContext(Context context) {
            }
        });
        pm.initialize();
        return pm;
    }

    /** The manager is one per process: drop what a test left in it. */
    static void stop(ProviderManager pm) {
        pm.reset();
        pm.finalize();
        pm.clearProviders();
        pm.setDeviceListener(null);
        pm.setDefaultLogin(null);
    }

    static Device device(ProviderManager pm, String label) throws Exception {
        for (Device d : pm.listDevice()) {
            if (d.getDeviceInfo().getLabel().equals(label)) {
                return d;
            }
        }
        throw new AssertionError("no device " + label);
    }

    static Cert cert(ProviderManager pm, String cn, boolean sign) throws Exception {
        for (Cert c : pm.listCert()) {
            if (c.getSubjectItem(DN.ID_COMMON_NAME, 0).equals(cn) && c.isSignCert() == sign) {
                return c;
            }
        }
        throw new AssertionError("no cert " + cn);
    }
}
