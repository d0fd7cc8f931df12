/*
 * Tests a Sansec device through SanSecSynManager. registered builds a provider manager for the
 * sansec type and gives it a manager object. It then formats a device made by createSanSecDevice
 * with PIN 123456 and finds the user among the listDevice results through listed, which matches
 * DeviceSanSec usernames. sanSecJob follows one user from an SM2 key and CSR through storing a
 * certificate, signing, shield encryption and a PIN change. faults checks a wrong PIN, an unknown
 * user and a missing certificate.
 */
package com.tellafen.crypto.imp.sansec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.util.Result;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org2.bouncycastle.jce.PKCS10CertificationRequest;
import org2.bouncycastle.util.encoders.Base64;

/** The Sansec mobile shield: a registered user is a device. */
@RunWith(RobolectricTestRunner.class)
public class SanSecDeviceTest {
    private static final byte[] DATA = "data signed by the mobile shield".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private ProviderManager pm;

    /** Registers the user with PIN 123456 through a device made by hand, then lists the users as devices. */
    private Device registered(String user) throws Exception {
        pm = DeviceJobs.started(context, "sansec");
        SanSecSynManager shield = new SanSecSynManager(context, true, "tellafen-test", "test-secret");
        // The same manager object is set on the provider manager and used to create the device
        // below.
        pm.setManager(shield);
        pm.createSanSecDevice(user, shield).format("123456", user);
        // The device is fetched again through listDevice, so the tests work on a listed device
        // rather than the hand-made one.
        return listed(user);
    }

    private Device listed(String user) {
        List<Device> devices = pm.listDevice();
        for (Device d : devices) {
            // Every listed device is cast to DeviceSanSec, so a device of another type ends the
            // test with ClassCastException.
            if (user.equals(((DeviceSanSec) d).getUsername())) {
                return d;
            }
        }
        // An unlisted user fails the test with an assertion error.
        throw new AssertionError(user + " not listed");
    }

    @Test
    public void sanSecJob() throws Exception {
        Device d = registered("alice");
        d.login("123456");
        assertTrue(d.isLogined());
        SanSecSynManager shield = ((DeviceSanSec) d).getManager();

        // SM2 key and CSR
        Container c = d.listContainer().get(0);
        c.generateKeyPair(256);
        byte[] pub = c.getPubKey(true);
        // The shield returns the CSR as Base64 text in its message, for the same user and key
        // size.
        Result csr = shield.getCSR("alice", 256);
        assertEquals(SanSecSynManager.success, csr.getCode());
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(csr.getMsg().toString()));
        // Verifying with the BC2 provider checks that the CSR is signed by the key it carries.
        assertTrue(req.verify("BC2"));

        // the certificate of that key stored with the shield, then found on the device
        Cert cert = DeviceJobs.cert(req.getPublicKey("BC2"), "alice", true);
        // The same Base64 certificate goes into both certificate arguments, along with the user's
        // current PIN. If the code is not success, the shield's message becomes the assertion
        // message.
        Result stored = shield.CoypCertAndEnvToServer("alice", cert.getCertB64(), cert.getCertB64(), "123456");
        assertEquals(stored.getMsg().toString(), SanSecSynManager.success, stored.getCode());
        // Listing again and logging in anew gives a container that sees the stored certificate,
        // and its public key must match the one generated above.
        d = listed("alice");
        d.login("123456");
        c = d.listContainer().get(0);
        assertArrayEquals(pub, c.getPubKey(true));
        shield = ((DeviceSanSec) d).getManager();

        DeviceJobs.signs(c, "SM3WithSM2", DATA);

        // Encryption by user name returns the ciphertext as the message, which decrypt turns back
        // into DATA.
        Result enc = shield.encrypt("alice", DATA);
        assertEquals(SanSecSynManager.success, enc.getCode());
        assertArrayEquals(DATA, (byte[]) shield.decrypt("alice", (byte[]) enc.getMsg()).getMsg());

        // After the change, the new PIN checks out and the old one does not.
        d.setPassword("123456", "654321");
        assertEquals(SanSecSynManager.success, shield.CheckPin("alice", "654321").getCode());
        assertFalse(SanSecSynManager.success.equals(shield.CheckPin("alice", "123456").getCode()));
    }

    @Test
    public void faults() throws Exception {
        Device d = registered("bob");
        try {
            // A wrong PIN throws LoginException, whose detail is printed, and leaves the device
            // logged out.
            d.login("000000");
            fail("wrong PIN");
        } catch (LoginException e) {
            System.out.println("wrong PIN: " + e.getDetailMessage());
        }
        assertFalse(d.isLogined());
        SanSecSynManager shield = ((DeviceSanSec) d).getManager();
        // For an unregistered user, encrypt reports the failed code rather than throwing.
        assertEquals(SanSecSynManager.failed, shield.encrypt("nobody", DATA).getCode());
        try {
            // With no certificate stored with the shield, creating the crypter throws with the
            // shield's missing-certificate message.
            d.listContainer().get(0).createAsymCrypter(true);
            fail("no certificate with the shield");
        } catch (AsymCryptException e) {
            assertEquals("用户证书不存在", e.getDetailMessage());
        }
    }
}
