package com.tellafen.crypto.imp.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.DeviceJobs;

import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org2.bouncycastle.jce.interfaces.ECPrivateKey;
import org2.bouncycastle.jce.interfaces.ECPublicKey;

/** The IIE secure core device made by hand through the manager. */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreDeviceTest {
    private static final byte[] DATA = "data signed and encrypted in the secure core".getBytes();

    private static Device device() throws Exception {
        ProviderManager pm = DeviceJobs.manager(RuntimeEnvironment.getApplication(), "securecore");
        pm.initialize();
        Device d = pm.createSecureCoreDevice("secure core", "local");
        assertEquals(DeviceSecureCore.class, d.getClass());
        return d;
    }

    @Test
    public void secureCoreJob() throws Exception {
        Device d = device();
        d.login("123456");
        Container c = d.createContainer("sc job");
        c.generateKeyPair(256);
        c.setCert(true, DeviceJobs.cert(DeviceJobs.sm2(c.getPubKey(true)), "secure core", true));
        Container rc = d.listContainer().get(0);
        assertEquals("SM2", rc.getType());

        Signer s = rc.createSigner("SM3WithSM2");
        try {
            s.sign(DATA);
            fail("licence");
        } catch (SignException e) {
            System.out.println("sign: " + e.getDetailMessage());
        }
        s.signUpdate(DATA);
        assertTrue(rc.getCert(true).verifySignature("SM3WithSM2", DATA, s.signFinal()));

        // exchange key pair sent in an SM4 session key envelope, then SM2 encryption with it
        KeyPair exch = DeviceJobs.sm2Pair();
        ECPublicKey pub = (ECPublicKey) exch.getPublic();
        rc.importKeyPair(DeviceJobs.blob(((ECPrivateKey) exch.getPrivate()).getD()),
                DeviceJobs.blob(pub.getQ().getX().toBigInteger(), pub.getQ().getY().toBigInteger()));
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(DeviceJobs.sm2Encrypt(rc, DATA)));

        // secret key: the gated crypter is refused; the crypter the device makes behind the check works
        String alg = "AES/ECB/PKCS5Padding";
        SKey key = d.generateKey("k1", alg);
        try {
            d.createSymCrypter(alg, true, key, new byte[16]);
            fail("licence");
        } catch (DeviceException e) {
            System.out.println("createSymCrypter: " + e.getDetailMessage());
        }
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), alg));
        byte[] sym = new SymCrypterSecureCore(cipher, alg).symCrypt(DATA);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), alg));
        assertArrayEquals(DATA, new SymCrypterSecureCore(cipher, alg).symCrypt(sym));
    }

    @Test
    public void faults() throws Exception {
        Device d = device();
        for (int left = 9; left >= 8; left--) {
            try {
                d.login("000000");
                fail("wrong PIN");
            } catch (PasswordWithRetryTimesException e) {
                assertEquals(left, e.getRetryTimes());
            }
        }
        d.login("123456");
        Container c = d.createContainer("sc faults");
        d.deleteContainer(c);
        try {
            d.deleteContainer(c);
            fail("missing container");
        } catch (ContainerException e) {
        }
        try {
            d.generateKey("k2", "SM1/ECB/NoPadding");
            fail("unsupported algorithm");
        } catch (KeyException e) {
        }
    }
}
