package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SignException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The faults the jobs rest on: wrong PIN, missing device/certificate/container key, licence.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ProviderManager pm;

    @Before
    public void setUp() throws Exception {
        Fixture.writeStores(ctx);
        // Each test starts from freshly written stores.
        pm = Fixture.start(ctx);
    }

    @After
    public void tearDown() {
        Fixture.stop(pm);
    }

    /**
     * A wrong PIN reports the retries left and leaves the device logged out. The count is kept in
     * the device's soConfig, which is DES-encrypted with the blank licence key, so it is never
     * stored and every wrong PIN reports the full 6.
     */
    @Test
    public void wrongPinReportsRetriesLeft() throws Exception {
        Device d = Fixture.device(pm, "alice");
        d.open();
        // Two tries, so a count that dropped would show as 5 on the second.
        for (int i = 0; i < 2; i++) {
            try {
                d.login("0000");
                fail("wrong PIN accepted");
            } catch (PasswordWithRetryTimesException e) {
                assertEquals(6, e.getRetryTimes());
            }
        }
        assertFalse(d.isLogined());
        // the container login goes through the default Login, which types the wrong PIN too
        Cert alice = Fixture.cert(pm, "Alice", true);
        // typedPin is what the fixture's default Login types when the container asks for the PIN.
        Fixture.typedPin = "0000";
        try {
            alice.createSigner();
            fail("signer made without login");
        } catch (PasswordWithRetryTimesException e) {
            assertFalse(d.isLogined());
        }
        // Put back before the next login, so later logins in this JVM type the real PIN.
        Fixture.typedPin = Fixture.PIN;
        d.login(Fixture.PIN);
        assertTrue(d.isLogined());
    }

    @Test
    public void missingDeviceCertAndKey() throws Exception {
        try {
            // Indexes start at 0, so 2 is the first past the end.
            pm.getDevice(2);
            fail("no such device");
        } catch (NoDeviceExistException e) {
            // two devices only
        }
        try {
            pm.getEncryptCert(2);
            fail("no such certificate");
        } catch (NoCertExistException e) {
            // two encryption certificates only
        }
        Device d = Fixture.device(pm, "alice");
        d.open();
        // A new container holds neither certificate nor key.
        Container empty = d.createContainer(Container.TYPE_RSA);
        try {
            empty.getCert(true);
            fail("certificate in an empty container");
        } catch (NoCertExistException e) {
            // none
        }
        try {
            empty.createSigner();
            fail("signer without a key");
        } catch (SignException e) {
            // no sign key in the container
        }
    }

    @Test
    public void licenceStaysInForce() throws Exception {
        // Neither the placeholder, an empty value nor a short hex value sets a licence, so the
        // gated call below stays refused.
        for (String licence : new String[] {"YOUR_LICENSE_KEY", "", "00112233"}) {
            try {
                pm.setLicense(licence);
                fail("licence accepted: " + licence);
            } catch (CryptoConfigException e) {
                // refused
            }
        }
        try {
            // The refusal surfaces as a SignException carrying the same detail as the other gated
            // calls.
            Fixture.cert(pm, "Carol", true).createSigner().signB64(FileDeviceJobsTest.DATA);
            fail("signB64 passed the licence check");
        } catch (SignException e) {
            assertEquals(FileDeviceJobsTest.REFUSED, e.getDetailMessage());
        }
    }
}
