/*
 * Formats the one token that the pkcs11 manager lists, with SO PIN 12345678 and user PIN 123456,
 * and drives it as a user would. pkcs11Job checks that a wrong PIN is refused and builds an RSA
 * container with both certificates. It then signs, round-trips encryption and runs secret-key
 * encryption directly on the session, because the device's own crypter is refused. It ends by
 * storing data objects, changing the PIN and having the SO reset it. faults checks the
 * missing-data-object and unknown-algorithm errors.
 */
package com.tellafen.crypto.imp.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.imp.DeviceJobs;

import java.security.PublicKey;
import java.util.Arrays;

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
        // The cast gives the test getSession, getSymCryptMechanism and getKey, which it uses
        // below.
        DevicePkcs11 d = (DevicePkcs11) DeviceJobs.single(
                DeviceJobs.manager(RuntimeEnvironment.getApplication(), "pkcs11").listDevice());
        d.format("12345678", "P11 TEST");
        return d;
    }

    @Test
    public void pkcs11Job() throws Exception {
        DevicePkcs11 d = formatted();
        // PasswordException is the expected result, so its catch block is empty; any other
        // exception fails the test.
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
        // The job continues on the first listed container rather than c, so the new container must
        // be the first one the device lists.
        Container rc = d.listContainer().get(0);

        DeviceJobs.signs(rc, "SHA1WithRSA", DATA);
        byte[] enc = rc.createAsymCrypter(true).crypt(DATA);
        assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(enc));

        // secret keys: the gated crypters are refused; the work behind the check, as the device does it
        for (String alg : new String[] {"DESede/CBC/PKCS5Padding", "AES/ECB/NoPadding"}) {
            SKey key = d.generateKey("k1", alg);
            // The IV length matches the cipher block: 16 bytes for AES, 8 for DESede.
            byte[] iv = new byte[alg.startsWith("AES") ? 16 : 8];
            try {
                d.createSymCrypter(alg, true, key, iv);
                fail("licence");
            } catch (DeviceException e) {
                System.out.println("createSymCrypter: " + e.getDetailMessage());
            }
            // 32 bytes fill whole blocks for both ciphers, which AES/ECB/NoPadding requires; PKCS5
            // padding adds a block to the DESede output, so only the first 32 bytes are compared.
            byte[] plain = Arrays.copyOf(DATA, 32);
            // The session operation is initialised before each SymCrypterPkcs11 is built, and the
            // decryption key is looked up again by its label k1.
            d.getSession().encryptInit(d.getSymCryptMechanism(alg, iv), ((SKeyPkcs11) key).getP11Key());
            byte[] sym = new SymCrypterPkcs11(d.getSession(), true, alg).symCrypt(plain);
            assertFalse(Arrays.equals(plain, Arrays.copyOf(sym, 32)));
            d.getSession().decryptInit(d.getSymCryptMechanism(alg, iv), ((SKeyPkcs11) d.getKey("k1")).getP11Key());
            assertArrayEquals(plain, new SymCrypterPkcs11(d.getSession(), false, alg).symCrypt(sym));
        }

        // data objects
        DeviceJobs.dataFile(d, DATA, true);

        // PIN change, then the SO sets the user PIN again
        d.setPassword("123456", "654321");
        d.logout();
        d.login("654321");
        d.logout();
        // The SO PIN reaches initPassword only after logout, and the user then logs in with the
        // reset PIN.
        d.initPassword("12345678", "123456");
        d.login("123456");
        assertTrue(d.isLogined());
    }

    @Test
    public void faults() throws Exception {
        Device d = formatted();
        d.login("123456");
        DeviceJobs.noData(d, "missing data object");
        DeviceJobs.noKey(d, "RC4/ECB/NoPadding");
    }
}
