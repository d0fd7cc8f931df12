package com.tellafen.crypto.imp.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.DeviceJobs;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A PKCS#11 token through the IAIK wrapper, as providers/pkcs11.xml names its libraries. */
@RunWith(RobolectricTestRunner.class)
public class Pkcs11DeviceTest {
    private static final byte[] DATA = "data signed and encrypted on the token".getBytes();

    /** The token of the module, formatted with SO PIN 12345678 and user PIN 123456. */
    private static DevicePkcs11 formatted() throws Exception {
        ProviderManager pm = DeviceJobs.manager(RuntimeEnvironment.getApplication(), "pkcs11");
        List<com.tellafen.crypto.Device> devices = pm.listDevice();
        assertEquals(1, devices.size());
        DevicePkcs11 d = (DevicePkcs11) devices.get(0);
        d.format("12345678", "P11 TEST");
        return d;
    }

    @Test
    public void pkcs11Job() throws Exception {
        DevicePkcs11 d = formatted();
        try {
            d.login("000000");
            fail("wrong PIN");
        } catch (PasswordException e) {
        }
        d.login("123456");

        // RSA key pair with its sign and encrypt certificates
        Container c = d.createContainer("RSA");
        c.generateKeyPair(1024);
        PublicKey pub = DeviceJobs.rsa(c.getPubKey(true));
        c.setCert(true, DeviceJobs.cert(pub, "p11", true));
        c.setCert(false, DeviceJobs.cert(pub, "p11", false));
        Container rc = d.listContainer().get(0);

        Signer s = rc.createSigner("SHA1WithRSA");
        try {
            s.sign(DATA);
            fail("licence");
        } catch (SignException e) {
            System.out.println("sign: " + e.getDetailMessage());
        }
        s.signUpdate(DATA);
        assertTrue(rc.getCert(true).verifySignature("SHA1WithRSA", DATA, s.signFinal()));
        byte[] enc = rc.createAsymCrypter(true).crypt(DATA);
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(enc));

        // secret keys: the gated crypters are refused; the work behind the check, as the device does it
        for (String alg : new String[] {"DESede/CBC/PKCS5Padding", "AES/ECB/NoPadding"}) {
            SKey key = d.generateKey("k1", alg);
            byte[] iv = new byte[alg.startsWith("AES") ? 16 : 8];
            try {
                d.createSymCrypter(alg, true, key, iv);
                fail("licence");
            } catch (DeviceException e) {
                System.out.println("createSymCrypter: " + e.getDetailMessage());
            }
            byte[] plain = Arrays.copyOf(DATA, 32);
            d.getSession().encryptInit(d.getSymCryptMechanism(alg, iv), ((SKeyPkcs11) key).getP11Key());
            byte[] sym = new SymCrypterPkcs11(d.getSession(), true, alg).symCrypt(plain);
            assertFalse(Arrays.equals(plain, Arrays.copyOf(sym, 32)));
            d.getSession().decryptInit(d.getSymCryptMechanism(alg, iv), ((SKeyPkcs11) d.getKey("k1")).getP11Key());
            assertArrayEquals(plain, new SymCrypterPkcs11(d.getSession(), false, alg).symCrypt(sym));
        }

        // data objects
        d.writeData("notes", DATA, true);
        assertTrue(Arrays.asList(d.enumData()).contains("notes"));
        assertArrayEquals(DATA, d.readData("notes"));
        d.deleteData("notes");
        assertFalse(Arrays.asList(d.enumData()).contains("notes"));

        // PIN change, then the SO sets the user PIN again
        d.setPassword("123456", "654321");
        d.logout();
        d.login("654321");
        d.logout();
        d.initPassword("12345678", "123456");
        d.login("123456");
        assertTrue(d.isLogined());
    }

    @Test
    public void faults() throws Exception {
        Device d = formatted();
        d.login("123456");
        try {
            d.readData("missing");
            fail("missing data object");
        } catch (DataException e) {
        }
        try {
            d.generateKey("k2", "RC4/ECB/NoPadding");
            fail("unsupported algorithm");
        } catch (KeyException e) {
        }
    }
}
