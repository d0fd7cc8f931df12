/*
 * Runs one device workflow over four provider kinds. Each kind is formatted through the manager of
 * its type, opened and logged in with PIN 123456, and then job exercises RSA and SM2 containers,
 * secret keys, files and the PIN cycle on it. The other tests repeat parts of that workflow with
 * an unfiltered 2048-bit RSA key and an SM2 ciphertext with a short coordinate, then check failed
 * logins and missing-object errors. Two helpers shape key material for import: rsaKey retries
 * generation until every part is full width, and fixed right-aligns an SM2 scalar in 32 bytes.
 * setUp stores the application context and enables the shadowed Bluetooth adapter before each
 * test.
 */
package com.tellafen.crypto.imp.lmkj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.imp.lmblue.DeviceLmblue;
import com.tellafen.crypto.imp.lmblue.ProviderLmblue;
import com.tellafen.crypto.imp.lmotg.DeviceLmotg;
import com.tellafen.crypto.imp.lmotg.ProviderLmotg;
import com.tellafen.crypto.imp.lmtf.DeviceLmtf;
import com.tellafen.crypto.imp.lmtf.ProviderLmtf;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org2.bouncycastle.jce.interfaces.ECPrivateKey;

/** The LongMai mToken through lmkj and its bluetooth (lmblue), OTG (lmotg) and TF (lmtf) kinds. */
@RunWith(RobolectricTestRunner.class)
public class LmkjDeviceTest {
    private static final byte[] DATA = "data signed and encrypted on the mToken".getBytes();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test sees Robolectric's default Bluetooth adapter enabled; the kinds checked in
        // eachKindRunsItsOwnProviderAndDevice include lmblue.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lists the one mToken of the provider of providers/TYPE.xml and formats it (user PIN 123456). */
    private Device formatted(String type) throws Exception {
        Device d = DeviceJobs.single(DeviceJobs.manager(context, type).listDevice());
        // Formatting takes an empty first argument; every test then logs in with 123456, the user
        // PIN the format leaves.
        d.format("", "LMKJ TEST");
        return d;
    }

    @Test
    public void eachKindRunsItsOwnProviderAndDevice() throws Exception {
        // Each row holds the manager type, then the exact provider class and device class that
        // type must produce.
        Object[][] kinds = {
                {"lmkj", ProviderLmkj.class, DeviceLmkj.class},
                {"lmblue", ProviderLmblue.class, DeviceLmblue.class},
                {"lmotg", ProviderLmotg.class, DeviceLmotg.class},
                {"lmtf", ProviderLmtf.class, DeviceLmtf.class}};
        for (Object[] k : kinds) {
            Device d = formatted((String) k[0]);
            // Class equality rather than instanceof, so a subclass would fail these checks.
            assertEquals(k[1], d.getProvider().getClass());
            assertEquals(k[2], d.getClass());
            d.open();
            d.login("123456");
            // All four kinds must report the same device-info type.
            assertEquals("lmkj-key", d.getDeviceInfo().getType());
            job(d);
        }
    }

    /**
     * The steps run in this order on one logged-in device, and the PIN cycle comes last so the
     * device ends logged in with 123456 again.
     */
    private void job(Device d) throws Exception {
        // RSA container: key pair, certificate, signature (the gated sign is refused), encryption
        Container rc = DeviceJobs.certified(d, "RSA", "RSA", "lmkj rsa");
        DeviceJobs.signs(rc, "SHA1WithRSA", DATA);
        // The PKCS#8 encoding of a full-width key is imported; the round trip after it decrypts
        // with the private side what the public side encrypted.
        rc.importKeyPair(rsaKey().getEncoded(), null);
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(rc.createAsymCrypter(true).crypt(DATA)));

        // SM2 container in its place
        rc = DeviceJobs.certified(d, "SM2", "SM2", "lmkj sm2");
        DeviceJobs.signs(rc, "SM3WithSM2", DATA);
        KeyPair exch = DeviceJobs.sm2Pair();
        // getD() can give 31 bytes or fewer, or 33 with a sign byte, so fixed hands the import
        // exactly 32.
        rc.importKeyPair(fixed(((ECPrivateKey) exch.getPrivate()).getD()), null);
        // The ciphertext is built off the device by DeviceJobs.sm2Encrypt; the container only
        // decrypts it.
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(DeviceJobs.sm2Encrypt(rc, DATA)));

        // secret keys: the gated createSymCrypter is refused, the crypters behind it work
        DeviceJobs.symKeys(d, DATA, "DESede/CBC/PKCS5Padding", "AES/ECB/NoPadding");

        // SOF files
        DeviceJobs.dataFile(d, DATA, false);

        // PIN change, then unlock back to the default PIN
        d.setPassword("123456", "654321");
        d.logout();
        d.login("654321");
        // With an empty first argument initPassword sets the user PIN back to 123456; the logout
        // and login that follow prove it took effect.
        d.initPassword("", "123456");
        d.logout();
        d.login("123456");
        assertTrue(d.isLogined());
    }

    /** A 1024-bit key whose every part fills its fixed-width slot of the mToken's key blob. */
    private static RSAPrivateCrtKey rsaKey() throws Exception {
        // Each slot is a whole number of bytes, 128 for the private exponent and 64 for each CRT
        // part, so a bitLength above 1016 or 504 means the top byte of its slot is non-zero. A
        // prime exponent of 500 bits, for example, leaves its top byte zero and sends the loop
        // round for a new key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        for (;;) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
            BigInteger[] half = {k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
            boolean full = k.getPrivateExponent().bitLength() > 1016;
            for (BigInteger v : half) {
                full &= v.bitLength() > 504;
            }
            if (full) {
                return k;
            }
        }
    }

    /**
     * Right-aligns v in 32 bytes: a 33-byte array with a leading sign byte is copied from offset
     * 1, dropping that byte, while a 31-byte array goes to offset 1 and r[0] stays 0. Longer input
     * keeps only its low 32 bytes.
     */
    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[32];
        System.arraycopy(b, Math.max(0, b.length - 32), r, Math.max(0, 32 - b.length), Math.min(32, b.length));
        return r;
    }

    @Test
    public void ordinaryKeysAndCiphertexts() throws Exception {
        Device d = formatted("lmkj");
        d.open();
        d.login("123456");
        // an ordinary 2048-bit RSA key
        Container rc = DeviceJobs.certified(d, "RSA", "RSA", "lmkj rsa");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        // This key is not filtered as rsaKey filters, so the import must also take parts shorter
        // than their slots.
        rc.importKeyPair(g.generateKeyPair().getPrivate().getEncoded(), null);
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(rc.createAsymCrypter(true).crypt(DATA)));

        // an SM2 ciphertext whose point coordinate is a byte short (about 1 in 128)
        rc = DeviceJobs.certified(d, "SM2", "SM2", "lmkj sm2");
        // The scalar gets the same 32-byte padding as in job.
        rc.importKeyPair(fixed(((ECPrivateKey) DeviceJobs.sm2Pair().getPrivate()).getD()), null);
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(DeviceJobs.sm2ShortCoordinate(rc, DATA)));
    }

    @Test
    public void faults() throws Exception {
        Device d = formatted("lmkj");
        d.open();
        // The two wrong PINs must report 9 and then 8, each followed by 次, in the detail message,
        // so the count drops by one per failure; the correct PIN still works after both.
        for (int left = 9; left >= 8; left--) {
            try {
                d.login("000000");
                fail("wrong PIN");
            } catch (LoginException e) {
                assertTrue(e.getDetailMessage(), e.getDetailMessage().contains(left + "次"));
            }
        }
        d.login("123456");
        // Both error checks run after a successful login.
        DeviceJobs.noData(d, "missing file");
        DeviceJobs.noKey(d, "RC4");
    }
}
