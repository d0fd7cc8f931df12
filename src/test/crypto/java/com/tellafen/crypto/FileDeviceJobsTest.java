/*
 * Each test drives devices, containers and certificates through the public API and checks the
 * results by reading them back, often after pm.reset to show that a change was stored. As the
 * assertions show, the stores hold two devices. alice (BKS) has Alice's RSA container and Bob's
 * SM2 container, and carol (PKCS12) has Carol's RSA container. Calls refused for lack of a licence
 * are asserted to fail with REFUSED, and their work is then reached through ungated steps.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.file.SymCrypterFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org2.bouncycastle.jce.provider.JCEECPrivateKey;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The SDK core's jobs on file devices, from the SDK's start (Fixture.start). No licence
 * is set, so the licence-gated calls are refused; their work is tried from behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDeviceJobsTest {
    /**
     * Exact detail text of a licence refusal. SignException and DeviceException report it as is,
     * while the Pkcs7 checks only look for it inside a wrapping message. FaultTest uses it too.
     */
    static final String REFUSED = "未设置License,或License错误";
    /**
     * ASCII only, so getBytes gives the same bytes under any default charset; FaultTest signs it
     * as well.
     */
    static final byte[] DATA = "tellafen test data".getBytes();

    private Context ctx;
    private ProviderManager pm;

    /**
     * Runs before every test. The stores must be written before the manager starts, since the
     * manager lists the stores present when it is started.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Fixture.writeStores(ctx);
        pm = Fixture.start(ctx);
    }

    @After
    public void tearDown() {
        // Stops the manager after every test, including failed ones.
        Fixture.stop(pm);
    }

    @Test
    public void listsProvidersDevicesContainersAndCerts() throws Exception {
        // Only the file provider is registered, so every device below is a file device.
        assertEquals(1, pm.getProviders().size());
        assertTrue(pm.getProviders().get(0) instanceof ProviderFile);
        List<String> devices = new ArrayList<String>();
        for (Device d : pm.listDevice()) {
            devices.add(d.getDeviceInfo().getLabel() + "/" + d.getDeviceInfo().getSubType());
        }
        // Compared in listing order, unsorted: alice (BKS) must come before carol (PKCS12).
        assertEquals(Arrays.asList("alice/BKS", "carol/PKCS12"), devices);

        List<String> types = new ArrayList<String>();
        for (Container c : pm.listContainer()) {
            types.add(c.getType());
        }
        // The test does not fix the container order, so the types are sorted before comparing.
        Collections.sort(types);
        assertEquals(Arrays.asList("RSA", "RSA", "SM2"), types);

        // 5 certificates = 3 signing (Alice, Bob, Carol) + 2 encryption (Alice, Bob).
        assertEquals(5, pm.listCert().size());
        assertEquals(3, pm.getSignCertCount());
        assertEquals(2, pm.getEncryptCertCount());
        // Fixture.cert's flag selects the certificate kind as used throughout: false the
        // encryption one, true the signing one, which for Bob is SM2.
        assertEquals("Bob", Fixture.cert(pm, "Bob", false).getSubjectItem(DN.ID_COMMON_NAME, 0));
        assertTrue(Fixture.cert(pm, "Bob", true).isSM2Cert());
    }

    /**
     * Device-level work on alice's BKS store. A wrong PIN leaves the device logged out, data
     * round-trips and is listed under a stored name, and a PIN change is checked both ways.
     */
    @Test
    public void fileDeviceWork() throws Exception {
        Device d = Fixture.device(pm, "alice");
        d.open();
        assertTrue(d.isOpened());
        try {
            d.login("9999");
            fail("wrong PIN accepted");
        } catch (com.tellafen.crypto.exception.PasswordException e) {
            assertFalse(d.isLogined());
        }
        d.login(Fixture.PIN);
        assertTrue(d.isLogined());

        d.writeData("note", DATA, true);
        assertArrayEquals(DATA, d.readData("note"));
        // The listed name differs from the one written: data named note, written with the flag
        // true, is listed as note.1.dat.
        assertTrue(Arrays.asList(d.enumData()).contains("note.1.dat"));
        d.deleteData("note");
        assertFalse(Arrays.asList(d.enumData()).contains("note.1.dat"));
        // getRandom returns exactly the number of bytes asked for; the values themselves are not
        // checked.
        assertEquals(16, d.getRandom(16).length);

        d.setPassword(Fixture.PIN, "5678");
        // setPassword logs the device out, so the new PIN has to be used to log in again.
        assertFalse(d.isLogined());
        d.login("5678");
        // Logged out first, so the old PIN is tried from the logged-out state.
        d.logout();
        try {
            d.login(Fixture.PIN);
            fail("old PIN accepted after setPassword");
        } catch (com.tellafen.crypto.exception.PasswordException e) {
            // refused
        }

        try {
            // Creating a file device is licence-gated, so this is refused with DeviceException.
            pm.createFileDevice("dave", FileType.BKS, ProviderManager.FileDevicePosition.Memory);
            fail("createFileDevice passed the licence check");
        } catch (DeviceException e) {
            assertEquals(REFUSED, e.getDetailMessage());
        }
    }

    /**
     * Key pairs are generated, certified and imported in new containers on alice. The public keys
     * are read back through getPubKey and parsed with standard key factories.
     */
    @Test
    public void containersKeyPairsAndCerts() throws Exception {
        Device d = Fixture.device(pm, "alice");
        d.open();
        Container rsa = d.createContainer(Container.TYPE_RSA);
        rsa.generateKeyPair(1024);
        // getPubKey(true) returns an X.509 SubjectPublicKeyInfo, which is why X509EncodedKeySpec
        // parses it; the modulus length must equal the size asked for.
        RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(rsa.getPubKey(true)));
        assertEquals(1024, pub.getModulus().bitLength());
        Container rsa2 = d.createContainer(Container.TYPE_RSA);
        rsa2.generateKeyPair(2048);
        assertEquals(2048, ((RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(rsa2.getPubKey(true)))).getModulus().bitLength());

        Container sm2 = d.createContainer(Container.TYPE_SM2);
        sm2.generateKeyPair(256);
        // The SM2 key is parsed by the BC2 provider's EC factory, which yields its JCEECPublicKey
        // type.
        assertTrue(KeyFactory.getInstance("EC", Fixture.BC2)
                .generatePublic(new X509EncodedKeySpec(sm2.getPubKey(true))) instanceof JCEECPublicKey);

        // setCert stores the certificate with the key pair, then fails on the device's soConfig,
        // which is DES-encrypted with the (blank) licence key and so never written.
        Cert issued = Cert.Creator.create(ctx, Fixture.issue("CN=Erin,O=Tellafen Test,C=CN",
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa2.getPubKey(true))),
                Fixture.SIGN).getEncoded());
        try {
            rsa2.setCert(true, issued);
            fail("setCert read a soConfig");
        } catch (ImportCertException e) {
            // reported after the store
        }
        // reset relists from the stores, so finding Erin proves the certificate was stored before
        // setCert threw.
        pm.reset();
        assertEquals("Erin", Fixture.cert(pm, "Erin", true).getSubjectItem(DN.ID_COMMON_NAME, 0));

        KeyPair imported = Fixture.rsa(1024);
        Container rsa3 = d.createContainer(Container.TYPE_RSA);
        // Takes the JCA encodings as they are, PKCS#8 private and X.509 public; getPubKey(false)
        // must then give the public encoding back byte for byte.
        rsa3.importKeyPair(imported.getPrivate().getEncoded(), imported.getPublic().getEncoded());
        assertArrayEquals(imported.getPublic().getEncoded(), rsa3.getPubKey(false));

        KeyPair sm2Keys = Fixture.sm2();
        JCEECPublicKey q = (JCEECPublicKey) sm2Keys.getPublic();
        Container sm2b = d.createContainer(Container.TYPE_SM2);
        // SM2 keys are imported as DeviceJobs.blob values of d and of the point's x and y, not as
        // encoded keys; the point read back must match.
        sm2b.importKeyPair(DeviceJobs.blob(((JCEECPrivateKey) sm2Keys.getPrivate()).getD()),
                DeviceJobs.blob(q.getQ().getX().toBigInteger(), q.getQ().getY().toBigInteger()));
        JCEECPublicKey back = (JCEECPublicKey) KeyFactory.getInstance("EC", Fixture.BC2)
                .generatePublic(new X509EncodedKeySpec(sm2b.getPubKey(false)));
        assertEquals(q.getQ(), back.getQ());
    }

    /**
     * alice holds one RSA container (Alice's) and one SM2 container (Bob's). The loop therefore
     * deletes once, so the listener is called once with alice. After reset, only Bob's two
     * certificates and Carol's remain.
     */
    @Test
    public void deleteContainerStoresTheKeyStoreAndTellsTheListener() throws Exception {
        final List<Device> deleted = new ArrayList<Device>();
        pm.setDeviceListener(new DeviceListener() {
            @Override
            public void onContainerDeleted(Device device) {
                deleted.add(device);
            }
        });
        Device d = Fixture.device(pm, "alice");
        d.open();
        d.login(Fixture.PIN);
        for (Container c : d.listContainer()) {
            if (c.getType().equals(Container.TYPE_RSA)) {
                d.deleteContainer(c);
            }
        }
        assertEquals(Arrays.asList(d), deleted);

        // reset relists from the stores, so the checks that follow see the stored key store, not
        // the in-memory lists.
        pm.reset();
        List<String> left = new ArrayList<String>();
        for (Cert c : pm.listCert()) {
            left.add(c.getSubjectItem(DN.ID_COMMON_NAME, 0));
        }
        Collections.sort(left);
        assertEquals(Arrays.asList("Bob", "Bob", "Carol"), left);
        assertEquals(1, Fixture.device(pm, "alice").listContainer().size());
    }

    /**
     * Cert.sign is licence-gated. The same work through createSigner, signUpdate and signFinal is
     * not gated, and its signatures are checked against the certificate.
     */
    @Test
    public void signAndVerify() throws Exception {
        Cert rsa = Fixture.cert(pm, "Alice", true);
        try {
            rsa.sign(DATA);
            fail("sign passed the licence check");
        } catch (SignException e) {
            assertEquals(REFUSED, e.getDetailMessage());
        }
        // createSigner logs the container in through Fixture's default Login, which types
        // Fixture.typedPin.
        Signer signer = rsa.createSigner();
        signer.signUpdate(DATA);
        byte[] sig = signer.signFinal();
        assertTrue(rsa.verifySignature(Signer.SHA1WithRSA, DATA, sig));
        // A signature checked against other bytes must fail, so a verifier that answers true for
        // everything would be caught.
        assertFalse(rsa.verifySignature(Signer.SHA1WithRSA, "changed".getBytes(), sig));
        assertTrue(rsa.createExtVerifier(Signer.SHA1WithRSA).verify(DATA, sig));

        // signHash takes a ready SHA-1 digest, and its result verifies as an ordinary SHA1WithRSA
        // signature over DATA.
        byte[] hashSig = rsa.getContainer().signHash(MessageDigest.getInstance("SHA-1").digest(DATA));
        assertTrue(rsa.verifySignature(Signer.SHA1WithRSA, DATA, hashSig));

        Cert sm2 = Fixture.cert(pm, "Bob", true);
        Signer sm2Signer = sm2.createSigner();
        sm2Signer.signUpdate(DATA);
        byte[] sm2Sig = sm2Signer.signFinal();
        // Bob's signing key is SM2, so verification uses SM3WithSM2.
        assertTrue(sm2.verifySignature(Signer.SM3WithSM2, DATA, sm2Sig));
        assertFalse(sm2.createExtVerifier(Signer.SM3WithSM2).verify("changed".getBytes(), sm2Sig));
    }

    /**
     * Encrypts with crypt(true) and decrypts with crypt(false), once for Alice's RSA and once for
     * Bob's SM2 encryption certificate; cn in the message tells which one failed.
     */
    @Test
    public void publicKeyEncryption() throws Exception {
        for (String cn : new String[] {"Alice", "Bob"}) {
            Cert enc = Fixture.cert(pm, cn, false);
            byte[] cipher = enc.crypt(true, DATA);
            assertFalse(Arrays.equals(DATA, cipher));
            assertArrayEquals(cn, DATA, enc.crypt(false, cipher));
        }
    }

    /**
     * Secret keys on both stores, BKS and PKCS12. An AES key is generated at 16 bytes, a 24-byte
     * DESede key is imported as given, and a deleted key is no longer found.
     */
    @Test
    public void secretKeysAndSymCrypt() throws Exception {
        String alg = SymCrypter.AES_CBC_PKCS5Padding;
        for (String label : new String[] {"alice", "carol"}) {
            Device d = Fixture.device(pm, label);
            d.open();
            SKey key = d.generateKey("k1", alg);
            assertEquals(16, key.getKey().length);
            assertArrayEquals(key.getKey(), d.getKey("k1").getKey());
            byte[] des3 = new byte[24];
            Arrays.fill(des3, (byte) 7);
            d.importKey("k2", SymCrypter.DESede_CBC_PKCS5Padding, des3);
            assertArrayEquals(des3, d.getKey("k2").getKey());
            d.deleteKey(key);
            try {
                d.getKey("k1");
                fail("deleted key still there on " + label);
            } catch (KeyException e) {
                // gone
            }
        }

        Device d = Fixture.device(pm, "alice");
        SKey key = d.importKey("k3", alg, new byte[16]);
        try {
            // Making the crypter is licence-gated, so it is refused with DeviceException.
            d.createSymCrypter(alg, true, key);
            fail("createSymCrypter passed the licence check");
        } catch (DeviceException e) {
            assertEquals(REFUSED, e.getDetailMessage());
        }
        // Behind the check: the SymCrypterFile DeviceFile.createSymCrypter makes after it.
        byte[] cipher = symCrypterFile(alg, true, key).symCrypt(DATA);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decrypts through the stream form of symCrypt, so both the byte path and the stream path
        // are covered.
        symCrypterFile(alg, false, key).symCrypt(new ByteArrayInputStream(cipher), plain);
        assertArrayEquals(DATA, plain.toByteArray());
    }

    /**
     * Builds SymCrypterFile directly over a JCA Cipher in CBC mode with a 16-byte IV, which
     * matches the AES block. Encryption and decryption get the same IV, so the round trip
     * succeeds.
     */
    private static SymCrypter symCrypterFile(String alg, boolean encrypt, SKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), alg),
                new IvParameterSpec(new byte[16]));
        return new SymCrypterFile(cipher, alg);
    }

    /**
     * Pkcs7.sign and signAndEnvelop are refused, and their messages are matched with contains
     * because the refusal arrives wrapped. Enveloping is not gated, so it is tested directly, and
     * the signed data comes from signedBehindCheck.
     */
    @Test
    public void pkcs7() throws Exception {
        Cert signCert = Fixture.cert(pm, "Alice", true);
        Cert encCert = Fixture.cert(pm, "Alice", false);
        List<String> recipients = Arrays.asList(encCert.getCertB64());
        try {
            Pkcs7.sign(DATA, signCert);
            fail("Pkcs7.sign passed the licence check");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(REFUSED));
        }
        try {
            Pkcs7.signAndEnvelop(DATA, signCert, recipients);
            fail("Pkcs7.signAndEnvelop passed the licence check");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(REFUSED));
        }

        byte[] signed = signedBehindCheck(DATA, signCert);
        assertTrue(Pkcs7.verifySign(signed));

        byte[] enveloped = Pkcs7.envelop(DATA, recipients);
        assertArrayEquals(DATA, Pkcs7.unenvelop(enveloped, encCert));
        // Signed data enveloped to Alice's encryption certificate must unwrap and verify in one
        // call.
        assertTrue(Pkcs7.unenvelopAndVerify(Pkcs7.envelop(signed, recipients), encCert));
    }

    /**
     * The SignedData Pkcs7.sign builds, with the signer's ungated steps (signUpdate/signFinal, what
     * Signer.sign does after its licence check) in place of the refused Signer.sign.
     */
    static byte[] signedBehindCheck(byte[] data, Cert cert) throws Exception {
        final Signer signer = cert.createSigner();
        ContentSigner contentSigner = new ContentSigner() {
            private ByteArrayOutputStream out = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // The algorithm is fixed to SHA1WithRSA, so the helper fits RSA certificates only,
                // such as Alice's.
                return new DefaultSignatureAlgorithmIdentifierFinder().find(Signer.SHA1WithRSA);
            }

            public OutputStream getOutputStream() {
                return out;
            }

            // Signs all buffered bytes in one update; exceptions are wrapped unchecked because
            // getSignature cannot throw checked ones.
            public byte[] getSignature() {
                try {
                    signer.signUpdate(out.toByteArray());
                    return signer.signFinal();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(Fixture.BC2).build())
                .build(contentSigner, cert.getX509Certificate()));
        // The signer's certificate goes into the SignedData, so the result carries the certificate
        // its signature is checked against.
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(cert.getX509Certificate())), "BC"));
        // true encapsulates DATA in the SignedData, so verification needs nothing but the bytes
        // returned.
        return gen.generate(new CMSProcessableByteArray(data), true, "BC").getEncoded();
    }

    /**
     * Listener events must arrive in call order: container creation, then a data write reported as
     * Update, then Delete. The device is only opened here, not logged in.
     */
    @Test
    public void deviceEvents() throws Exception {
        final List<String> events = new ArrayList<String>();
        pm.setDeviceListener(new DeviceListener() {
            @Override
            public void onContainerCreated(Container container) {
                events.add("created " + container.getType());
            }

            @Override
            public void onDeviceDataChanged(Device device, String name, DataChangeType type) {
                events.add(type + " " + name);
            }
        });
        Device d = Fixture.device(pm, "alice");
        d.open();
        d.createContainer(Container.TYPE_SM2);
        d.writeData("note", DATA, false);
        d.deleteData("note");
        assertEquals(Arrays.asList("created SM2", "Update note", "Delete note"), events);
    }
}
