package com.tellafen.crypto.imp;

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
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.x509.KeyUsage;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.interfaces.ECPrivateKey;
import org2.bouncycastle.jce.interfaces.ECPublicKey;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Shared steps of the device-type tests: the manager with the providers of one config file
 * (src/test/crypto/resources/providers/TYPE.xml), and certificates a test CA issues for keys made
 * on a device.
 */
public final class DeviceJobs {
    /**
     * The test CA key pair, made on first use and then reused, so every certificate in one run has
     * the same issuer key.
     */
    private static KeyPair ca;

    private DeviceJobs() {
    }

    /** The manager as a caller gets it, holding only the providers of providers/TYPE.xml. */
    public static ProviderManager manager(Context context, String type) throws Exception {
        // The factory's manager is cleared before the config's providers are added, so it holds
        // only the providers of TYPE.xml and nothing added earlier.
        ProviderManager pm = ProviderManager.Factory.getInstance(context);
        pm.finalize();
        pm.clearProviders();
        pm.addProvidersFromConfig(CryptoConfigFactory.getInstance(context)
                .create(context, DeviceJobs.class.getResourceAsStream("/providers/" + type + ".xml")));
        return pm;
    }

    /** The manager of providers/TYPE.xml, initialized. */
    public static ProviderManager started(Context context, String type) throws Exception {
        ProviderManager pm = manager(context, type);
        // Only started() initializes; tests that call manager() directly list devices on a manager
        // that was never initialized.
        pm.initialize();
        return pm;
    }

    /** The one device listed. */
    public static Device single(List<Device> devices) {
        // Fails the test when no device or more than one device is listed, so callers can take
        // index 0 without a check.
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    static {
        // This runs when the class loads, before any method here, because cert() and sm2() ask for
        // the provider by name. The check keeps a second copy from being registered.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** A certificate for the public key, issued by the test CA, for signing or for encryption. */
    public static Cert cert(PublicKey key, String cn, boolean sign) throws Exception {
        // A 1024-bit RSA CA, made lazily on the first call.
        if (ca == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            ca = g.generateKeyPair();
        }
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        // The serial is taken from nanoTime so that certificates issued in one run have different
        // serials.
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setIssuerDN(new X509Principal("CN=Device Test CA"));
        g.setSubjectDN(new X509Principal("CN=" + cn));
        // Valid from one minute back (60000 ms) to one day ahead (86400000 ms), so a certificate
        // checked at once is already in force.
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA1WithRSA");
        // A critical key usage: digitalSignature for a sign certificate, keyEncipherment with
        // dataEncipherment for an encryption certificate.
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(sign ? KeyUsage.digitalSignature
                : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        // The CA private key signs the certificate through the BouncyCastle provider, and its DER
        // encoding is wrapped as a Cert.
        return new CertImp(g.generate(ca.getPrivate(), BouncyCastleProvider.PROVIDER_NAME).getEncoded());
    }

    /**
     * SM2 encryption with the container, taking a ciphertext whose point coordinates keep 32
     * bytes as DER integers: the devices' decrypt step copies the last 32 bytes of each and fails
     * on a shorter one (about 1 in 256 ciphertexts).
     */
    public static byte[] sm2Encrypt(Container c, byte[] data) throws Exception {
        // Each try is a fresh random encryption. toByteArray adds a sign byte, so a length of at
        // least 32 means bitLength is 248 or more. A coordinate below 2^248 (about 1 in 256) gives
        // 31 bytes or fewer and the loop tries again. The loop has no limit.
        for (;;) {
            byte[] enc = c.createAsymCrypter(true).crypt(data);
            ASN1Sequence seq = ASN1Sequence.getInstance(enc);
            if (DERInteger.getInstance(seq.getObjectAt(0)).getValue().toByteArray().length >= 32
                    && DERInteger.getInstance(seq.getObjectAt(1)).getValue().toByteArray().length >= 32) {
                return enc;
            }
        }
    }

    /** SM2 encryption with the container, taking a ciphertext whose x or y is shorter than 32 bytes as a DER integer. */
    public static byte[] sm2ShortCoordinate(Container c, byte[] data) throws Exception {
        // This is the reverse of sm2Encrypt and returns on the first try where either coordinate
        // is below 2^248. That takes about 128 device encryptions on average.
        for (;;) {
            byte[] enc = c.createAsymCrypter(true).crypt(data);
            ASN1Sequence seq = ASN1Sequence.getInstance(enc);
            if (DERInteger.getInstance(seq.getObjectAt(0)).getValue().toByteArray().length < 32
                    || DERInteger.getInstance(seq.getObjectAt(1)).getValue().toByteArray().length < 32) {
                return enc;
            }
        }
    }

    /** An SKF key blob: BitLen 256 (4 bytes, little-endian), then one 64-byte field per value, right-aligned. */
    public static byte[] blob(BigInteger... values) {
        // The blob is 4 + 64 × n bytes: 68 for one value and 132 for two, which is what sm2()
        // reads. Setting b[1] makes the header 00 01 00 00, which is 256 in little-endian.
        byte[] b = new byte[4 + 64 * values.length];
        b[1] = 1;
        for (int i = 0; i < values.length; i++) {
            byte[] v = values[i].toByteArray();
            // Only the low 32 bytes of each value are kept. This drops the leading sign byte of a
            // 33-byte toByteArray. A shorter value is right-aligned with zeros in front: 31 bytes
            // land at field offsets 33 to 63.
            int n = Math.min(32, v.length);
            System.arraycopy(v, v.length - n, b, 4 + 64 * i + 64 - n, n);
        }
        return b;
    }

    /** A new SM2 key pair. */
    public static KeyPair sm2Pair() throws Exception {
        SM2KeyPairGenerator g = new SM2KeyPairGenerator();
        g.initialize(SM2KeyPairGenerator.GetParameterSpec(), new SecureRandom());
        return g.generateKeyPair();
    }

    /** An RSA public key from its X.509 encoding. */
    public static PublicKey rsa(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** An SM2 public key from an SKF key blob: BitLen (4 bytes), X (64 bytes), Y (64 bytes). */
    public static PublicKey sm2(byte[] blob) throws Exception {
        // Offsets 4..68 and 68..132 match blob(). The bytes are read as unsigned, so leading zero
        // padding does not change x or y. BitLen is not read.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(blob, 4, 68));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(blob, 68, 132));
        return KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                .generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(x, y));
    }

    /** A container NAME of TYPE with a new key pair and its sign certificate, as the device lists it. */
    public static Container certified(Device d, String name, String type, String cn) throws Exception {
        Container c = d.createContainer(name);
        c.generateKeyPair("RSA".equals(type) ? 1024 : 256);
        // The public key is decoded as X.509 for RSA and as a key blob for SM2, and a sign
        // certificate is issued for it.
        c.setCert(true, cert("RSA".equals(type) ? rsa(c.getPubKey(true)) : sm2(c.getPubKey(true)), cn, true));
        // The container returned is the one the device lists, not c, so the type check and later
        // steps see what the device reports. Index 0 is correct only while the new container is
        // listed first.
        Container rc = d.listContainer().get(0);
        assertEquals(type, rc.getType());
        return rc;
    }

    /** The gated sign is refused; the signature made behind the check verifies with the sign certificate. */
    public static void signs(Container c, String alg, byte[] data) throws Exception {
        Signer s = c.createSigner(alg);
        try {
            // The one-call sign must throw SignException. fail() throws an AssertionError, which
            // this catch does not take, so a sign that succeeds fails the test.
            s.sign(data);
            fail("licence");
        } catch (SignException e) {
            System.out.println("sign: " + e.getDetailMessage());
        }
        s.signUpdate(data);
        assertTrue(c.getCert(true).verifySignature(alg, data, s.signFinal()));
    }

    /** An SM2 exchange key pair imported as key blobs, then SM2 encryption with it. */
    public static void sm2Exchange(Container c, byte[] data) throws Exception {
        KeyPair exch = sm2Pair();
        ECPublicKey pub = (ECPublicKey) exch.getPublic();
        // The private blob carries D and the public blob carries X and Y: 68 and 132 bytes.
        c.importKeyPair(blob(((ECPrivateKey) exch.getPrivate()).getD()),
                blob(pub.getQ().getX().toBigInteger(), pub.getQ().getY().toBigInteger()));
        assertArrayEquals(data, c.createAsymCrypter(false).crypt(sm2Encrypt(c, data)));
    }

    /** Secret keys: the gated createSymCrypter is refused, the crypters behind it work. */
    public static void symKeys(Device d, byte[] data, String... algs) throws Exception {
        for (String alg : algs) {
            // Every algorithm reuses the name "k1", so getKey("k1") below must return the key
            // generated in this pass.
            SKey key = d.generateKey("k1", alg);
            try {
                d.createSymCrypter(alg, true, key);
                fail("licence");
            } catch (DeviceException e) {
                System.out.println("createSymCrypter: " + e.getDetailMessage());
            }
            // The IV length matches the block size: 8 bytes for DESede and 16 for AES or SMS4.
            byte[] iv = new byte[alg.startsWith("DESede") ? 8 : 16];
            // 32 bytes is a multiple of both block sizes, so NoPadding modes accept it. copyOf
            // cuts DATA or pads it with zeros.
            byte[] plain = Arrays.copyOf(data, 32);
            byte[] enc = d.createSymCrypter(alg, true, key, iv).symCrypt(plain);
            // Only the first 32 bytes are compared, because PKCS5 padding adds a whole block to
            // this input.
            assertFalse(Arrays.equals(plain, Arrays.copyOf(enc, 32)));
            // Decrypting with the key looked up by name checks the stored key, not the object in
            // hand.
            assertArrayEquals(plain, d.createSymCrypter(alg, false, d.getKey("k1"), iv).symCrypt(enc));
        }
    }

    /** A data file written, listed, read and deleted. */
    public static void dataFile(Device d, byte[] data, boolean dataType) throws Exception {
        d.writeData("notes", data, dataType);
        assertTrue(Arrays.asList(d.enumData()).contains("notes"));
        assertArrayEquals(data, d.readData("notes"));
        d.deleteData("notes");
        assertFalse(Arrays.asList(d.enumData()).contains("notes"));
    }

    /** Two wrong PINs, each telling the tries left (9, then 8). */
    public static void retriesCounted(Device d) throws Exception {
        // This expects a counter of 10 before the first wrong PIN. It leaves 8 tries and does not
        // log in.
        for (int left = 9; left >= 8; left--) {
            try {
                d.login("000000");
                fail("wrong PIN");
            } catch (PasswordWithRetryTimesException e) {
                assertEquals(left, e.getRetryTimes());
            }
        }
    }

    /** A container deleted, then deleted again. */
    public static void containerGone(Device d, String name) throws Exception {
        Container c = d.createContainer(name);
        d.deleteContainer(c);
        try {
            // The second delete, with the same Container object, must throw ContainerException.
            // The empty catch is the pass.
            d.deleteContainer(c);
            fail("missing container");
        } catch (ContainerException e) {
        }
    }

    /** Reading a missing file fails. */
    public static void noData(Device d, String message) throws Exception {
        try {
            d.readData("missing");
            fail(message);
        } catch (DataException e) {
        }
    }

    /** Making a key of an unsupported algorithm fails. */
    public static void noKey(Device d, String alg) throws Exception {
        try {
            // The name "k2" keeps this from clashing with the "k1" made in symKeys.
            d.generateKey("k2", alg);
            fail("unsupported algorithm");
        } catch (KeyException e) {
        }
    }
}
