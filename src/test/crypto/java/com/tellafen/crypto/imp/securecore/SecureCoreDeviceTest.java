package com.tellafen.crypto.imp.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.DeviceJobs;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IIE secure core device made by hand through the manager. */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreDeviceTest {
    private static final byte[] DATA = "data signed and encrypted in the secure core".getBytes();

    private static Device device() throws Exception {
        Device d = DeviceJobs.started(RuntimeEnvironment.getApplication(), "securecore")
                .createSecureCoreDevice("secure core", "local");
        assertEquals(DeviceSecureCore.class, d.getClass());
        return d;
    }

    @Test
    public void secureCoreJob() throws Exception {
        Device d = device();
        d.login("123456");
        // Each test here uses its own container name.
        Container rc = DeviceJobs.certified(d, "sc job", "SM2", "secure core");
        DeviceJobs.signs(rc, "SM3WithSM2", DATA);

        // exchange key pair sent in an SM4 session key envelope, then SM2 encryption with it
        DeviceJobs.sm2Exchange(rc, DATA);

        // secret key: the gated crypter is refused; the crypter the device makes behind the check works
        String alg = "AES/ECB/PKCS5Padding";
        SKey key = d.generateKey("k1", alg);
        try {
            d.createSymCrypter(alg, true, key, new byte[16]);
            fail("licence");
        } catch (DeviceException e) {
            System.out.println("createSymCrypter: " + e.getDetailMessage());
        }
        // The cipher is built from the key's raw bytes and initialized before it is wrapped, once
        // for each direction.
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), alg));
        byte[] sym = new SymCrypterSecureCore(cipher, alg).symCrypt(DATA);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), alg));
        assertArrayEquals(DATA, new SymCrypterSecureCore(cipher, alg).symCrypt(sym));
    }

    @Test
    public void newPinAndShortCoordinate() throws Exception {
        Device d = device();
        d.login("123456");
        Container rc = DeviceJobs.certified(d, "sc short", "SM2", "secure core");
        DeviceJobs.sm2Exchange(rc, DATA);
        // an SM2 ciphertext whose point coordinate is a byte short (about 1 in 128)
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(DeviceJobs.sm2ShortCoordinate(rc, DATA)));

        // the next login after a PIN change uses the new PIN
        d.setPassword("123456", "654321");
        // The login without a PIN must use the one just set. The last line restores 123456.
        d.login();
        assertTrue(d.isLogined());
        d.setPassword("654321", "123456");
    }

    @Test
    public void faults() throws Exception {
        Device d = device();
        // Runs before any login. The correct PIN still works after the two wrong ones.
        DeviceJobs.retriesCounted(d);
        d.login("123456");
        DeviceJobs.containerGone(d, "sc faults");
        DeviceJobs.noKey(d, "SM1/ECB/NoPadding");
    }
}
