package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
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

import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.x509.KeyUsage;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Shared steps of the device-type tests: the manager with the providers of one config file
 * (src/test/crypto/resources/providers/TYPE.xml), and certificates a test CA issues for keys made
 * on a device.
 */
public final class DeviceJobs {
    private static KeyPair ca;

    private DeviceJobs() {
    }

    /** The manager as a caller gets it, holding only the providers of providers/TYPE.xml. */
    public static ProviderManager manager(Context context, String type) throws Exception {
        ProviderManager pm = ProviderManager.Factory.getInstance(context);
        pm.finalize();
        pm.clearProviders();
        pm.addProvidersFromConfig(CryptoConfigFactory.getInstance(context)
                .create(context, DeviceJobs.class.getResourceAsStream("/providers/" + type + ".xml")));
        return pm;
    }

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** A certificate for the public key, issued by the test CA, for signing or for encryption. */
    public static Cert cert(PublicKey key, String cn, boolean sign) throws Exception {
        if (ca == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            ca = g.generateKeyPair();
        }
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setIssuerDN(new X509Principal("CN=Device Test CA"));
        g.setSubjectDN(new X509Principal("CN=" + cn));
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA1WithRSA");
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(sign ? KeyUsage.digitalSignature
                : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        return new CertImp(g.generate(ca.getPrivate(), BouncyCastleProvider.PROVIDER_NAME).getEncoded());
    }

    /**
     * SM2 encryption with the container, taking a ciphertext whose point coordinates keep 32
     * bytes as DER integers: the devices' decrypt step copies the last 32 bytes of each and fails
     * on a shorter one (about 1 in 256 ciphertexts).
     */
    public static byte[] sm2Encrypt(Container c, byte[] data) throws Exception {
        for (;;) {
            byte[] enc = c.createAsymCrypter(true).crypt(data);
            ASN1Sequence seq = ASN1Sequence.getInstance(enc);
            if (DERInteger.getInstance(seq.getObjectAt(0)).getValue().toByteArray().length >= 32
                    && DERInteger.getInstance(seq.getObjectAt(1)).getValue().toByteArray().length >= 32) {
                return enc;
            }
        }
    }

    /** An SKF key blob: BitLen 256 (4 bytes, little-endian), then one 64-byte field per value, right-aligned. */
    public static byte[] blob(BigInteger... values) {
        byte[] b = new byte[4 + 64 * values.length];
        b[1] = 1;
        for (int i = 0; i < values.length; i++) {
            byte[] v = values[i].toByteArray();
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
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(blob, 4, 68));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(blob, 68, 132));
        return KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                .generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(x, y));
    }
}
