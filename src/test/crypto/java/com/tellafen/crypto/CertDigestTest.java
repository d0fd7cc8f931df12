/*
 * One test walks from the SM3 digest through certificate parsing to the manager. The
 * ProviderManager is started only after an extra store is written, so the counts before and after
 * the filter reflect that store.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SM3 through Digest.Creator, certificates through Cert.Creator, DN parts, the chain check
 * and the issuer filter of the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class CertDigestTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the test starts the manager, which is why tearDown checks it.
     */
    private ProviderManager pm;

    @After
    public void tearDown() {
        if (pm != null) {
            Fixture.stop(pm);
        }
    }

    /**
     * BigInteger(1, ..).toString(16) drops leading zero digits; the expected hash starts with 6,
     * so nothing is lost here.
     */
    @Test
    public void sm3DigestAndCertificates() throws Exception {
        // GB/T 32905 example 1: SM3("abc")
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                new BigInteger(1, Digest.Creator.create(ctx, Digest.SM3).digest("abc".getBytes())).toString(16));

        Fixture.writeStores(ctx);
        KeyPair keys = Fixture.rsa(1024);
        byte[] der = Fixture.issue(Fixture.ALICE, keys.getPublic(), Fixture.SIGN).getEncoded();
        // The same DER is loaded as Base64 text, as raw bytes and as a stream; the two assertions
        // below check that the three agree.
        Cert fromB64 = Cert.Creator.create(ctx, Base64.encodeToString(der, Base64.DEFAULT));
        Cert fromDer = Cert.Creator.create(ctx, der);
        Cert fromStream = Cert.Creator.create(ctx, new ByteArrayInputStream(der));
        assertEquals(fromDer.getSerialNumber(), fromB64.getSerialNumber());
        assertEquals(fromDer.getCertB64(), fromStream.getCertB64());
        assertEquals("Alice", fromDer.getSubjectItem(DN.ID_COMMON_NAME, 0));
        assertEquals("Tellafen Test", fromDer.getSubjectItem(DN.ORG, 0));
        assertEquals("alice", fromDer.getSubjectItem(DN.ID_GIVEN_NAME, 0));
        assertEquals("Test CA", fromDer.getIssuerItem(DN.ID_COMMON_NAME, 0));
        assertTrue(fromDer.isSignCert() && fromDer.isRSACert() && !fromDer.isEncryptCert());

        Cert ca = Cert.Creator.create(ctx, Fixture.caCert.getEncoded());
        Cert otherCa = Cert.Creator.create(ctx, Fixture.otherCaCert.getEncoded());
        // verify(issuer) holds only for the CA that issued the certificate.
        assertTrue(fromDer.verify(ca));
        assertFalse(fromDer.verify(otherCa));

        // A device whose certificate another CA issued; the issuer filter keeps it out.
        KeyStore p12 = KeyStore.getInstance("PKCS12", Fixture.BC2);
        p12.load(null, null);
        // Dave reuses Alice's RSA key pair but is issued by Other CA, so only the issuer tells him
        // apart.
        X509Certificate dave = Fixture.cert("CN=Dave,C=CN", keys.getPublic(), "CN=Other CA,C=CN",
                Fixture.otherCaKeys.getPrivate(), Fixture.SIGN);
        p12.setKeyEntry("dave", keys.getPrivate(), Fixture.PIN.toCharArray(), new Certificate[] {dave, Fixture.otherCaCert});
        Fixture.store(p12, new File(Fixture.dir(ctx), "dave.p12"), Fixture.PIN);
        // Started after dave.p12 is written, so Dave's store is among those it reads.
        pm = Fixture.start(ctx);
        // 4 = the three signing certificates of the usual stores plus Dave.
        assertEquals(4, pm.getSignCertCount());
        // certFilter is static, set on the class rather than on pm. reset makes the manager list
        // again through it, dropping Dave, so 4 becomes 3.
        ProviderManager.certFilter.addIssuerCN("Test CA");
        pm.reset();
        assertEquals(3, pm.getSignCertCount());
        for (Cert c : pm.listCert()) {
            assertEquals("Test CA", c.getIssuerItem(DN.ID_COMMON_NAME, 0));
        }
    }
}
