/*
 * Exercises SM3, SM3WithSM2, SM2 and SM4 through standard JCA lookups against the provider
 * registered as "BC2". Class setup sets aside any "BC2" already registered, installs this
 * BouncyCastleProvider and generates one SM2 key pair. The signing and encryption tests all share
 * that key pair. Class teardown removes this provider and restores the earlier one. Each test
 * checks a round trip or a known sample, or which exception or false result bad input produces.
 */
package com.tellafen.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.security.AlgorithmParameterGenerator;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Hex;

/** SM3, SM3WithSM2, SM2 and SM4 through the "BC2" provider, as the crypto SDK calls them. */
public class ExtProviderTest {
    private static final byte[] MSG = "message to sign".getBytes();
    /**
     * Generated once in setUp and shared by every test that signs or encrypts with the class key.
     */
    private static KeyPair keyPair;
    /** A "BC2" that a Robolectric test registered from its own class loader: set aside while these tests run. */
    private static java.security.Provider other;

    @BeforeClass
    public static void setUp() {
        other = Security.getProvider("BC2");
        // Security.addProvider does nothing when a provider with the same name is installed, so
        // the earlier "BC2" must go first.
        Security.removeProvider("BC2");
        Security.addProvider(new BouncyCastleProvider());
        SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
        try {
            generator.initialize(SM2KeyPairGenerator.GetParameterSpec(), new SecureRandom());
        } catch (Exception e) {
            // The checked exception is wrapped so that a setup failure fails the whole class at
            // once.
            throw new IllegalStateException(e);
        }
        keyPair = generator.generateKeyPair();
    }

    @org.junit.AfterClass
    public static void tearDown() {
        // Removes the provider this class added before putting the earlier one back under the same
        // name.
        Security.removeProvider("BC2");
        if (other != null) {
            Security.addProvider(other);
        }
    }

    @Test
    public void sm3DigestOfAbcIsTheStandardSample() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SM3", "BC2");
        md.update("a".getBytes());
        // The clone is taken after "a", so it carries that partial state: both digests cover "abc"
        // and must match.
        MessageDigest copy = (MessageDigest) md.clone();
        String expected = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(expected, new String(Hex.encode(md.digest("bc".getBytes()))));
        assertEquals(expected, new String(Hex.encode(copy.digest("bc".getBytes()))));
    }

    @Test
    public void sm3WithSM2SignsAndVerifies() throws Exception {
        Signature signer = Signature.getInstance("SM3WithSM2", "BC2");
        signer.initSign(keyPair.getPrivate());
        signer.update(MSG);
        byte[] sig = signer.sign();

        Signature verifier = Signature.getInstance("SM3WithSM2", "BC2");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(MSG);
        assertTrue(verifier.verify(sig));
        // verify resets the object to its state just after initVerify, so this checks only the
        // changed message.
        verifier.update("message to sigN".getBytes());
        assertFalse(verifier.verify(sig));
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        Signature signer = Signature.getInstance("SM3WithSM2", "BC2");
        signer.initSign(keyPair.getPrivate());
        signer.update(MSG);
        byte[] sig = signer.sign();
        // Flipping the last bit leaves the signature well-formed but wrong, so verify returns
        // false rather than throwing.
        sig[sig.length - 1] ^= 1;
        Signature verifier = Signature.getInstance("SM3WithSM2", "BC2");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(MSG);
        assertFalse(verifier.verify(sig));
        // Fed again, because the previous verify reset the object.
        verifier.update(MSG);
        try {
            // Three bytes are not a valid encoding, and this is reported as SignatureException,
            // unlike the false result above.
            verifier.verify(new byte[]{1, 2, 3});
            fail("malformed DER accepted");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void sm2KeyPairGeneratorIsFoundByNameAndOid() throws Exception {
        // The generator must be found both under its name and under its OID string.
        for (String name : new String[] {"SM2", SMObjectIdentifiers.SM2.getId()}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(name, "BC2");
            generator.initialize(SM2KeyPairGenerator.GetParameterSpec(), new SecureRandom());
            KeyPair pair = generator.generateKeyPair();
            Signature signer = Signature.getInstance("SM3WithSM2", "BC2");
            signer.initSign(pair.getPrivate());
            signer.update(MSG);
            byte[] sig = signer.sign();
            // initVerify switches the same object from signing to verifying.
            signer.initVerify(pair.getPublic());
            signer.update(MSG);
            assertTrue(name, signer.verify(sig));
        }
    }

    @Test
    public void sm2EncryptsAndDecrypts() throws Exception {
        // The plaintext is 46 bytes long.
        byte[] plain = "an SM4 content key and more than one KDF block".getBytes();
        Cipher enc = Cipher.getInstance("SM2", "BC2");
        enc.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] cipherText = enc.doFinal(plain);
        Cipher dec = Cipher.getInstance("SM2", "BC2");
        dec.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        assertArrayEquals(plain, dec.doFinal(cipherText));
    }

    @Test
    public void tamperedSm2CiphertextIsRefused() throws Exception {
        Cipher enc = Cipher.getInstance("SM2", "BC2");
        enc.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] cipherText = enc.doFinal("secret".getBytes());
        cipherText[cipherText.length - 1] ^= 1;
        Cipher dec = Cipher.getInstance("SM2", "BC2");
        dec.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        try {
            // The provider reports a failed integrity check as BadPaddingException instead of
            // returning output.
            dec.doFinal(cipherText);
            fail("tampered ciphertext decrypted");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void sm4MatchesTheStandardSampleAndDecrypts() throws Exception {
        // The same 16 bytes serve as both key and plaintext.
        byte[] data = Hex.decode("0123456789abcdeffedcba9876543210");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher enc = Cipher.getInstance("SM4", "BC2");
        enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data, "SM4"), iv);
        byte[] cipherText = enc.doFinal(data);
        // Only the first 16-byte block is compared, since what follows depends on the provider's
        // padding.
        assertEquals("681edf34d206965e86b3e94f536e4246", new String(Hex.encode(cipherText, 0, 16)));
        Cipher dec = Cipher.getInstance("SM4", "BC2");
        dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(data, "SM4"), iv);
        assertArrayEquals(data, dec.doFinal(cipherText));
    }

    @Test
    public void sm4RefusesAKeyThatIsNot16Bytes() throws Exception {
        Cipher enc = Cipher.getInstance("SM4", "BC2");
        try {
            // A 15-byte key is refused at init, before any data is processed.
            enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], "SM4"), new IvParameterSpec(new byte[16]));
            fail("15-byte key accepted");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void sm4KeyGeneratorTakesTheSizeInBits() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("SM4", "BC2");
        assertEquals(16, generator.generateKey().getEncoded().length);
        // The size is given in bits: 128 / 8 gives 16 bytes, the same as the default.
        generator.init(128);
        assertEquals(16, generator.generateKey().getEncoded().length);
    }

    @Test
    public void sm4ParameterGeneratorMakesANewIvEachCall() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("SM4", "BC2");
        byte[] first = generator.generateParameters().getParameterSpec(IvParameterSpec.class).getIV();
        byte[] second = generator.generateParameters().getParameterSpec(IvParameterSpec.class).getIV();
        assertEquals(16, first.length);
        // Each call draws a fresh random IV, so two calls match only with chance 2^-128.
        assertFalse(Arrays.equals(first, second));
    }
}
