/*
 * Implements a JCE CipherSpi that collects all input in a byte buffer and performs the whole SM2
 * operation in doFinal, because both the tag and the key stream span the entire message.
 * engineInit picks the direction from the key type and clears the buffer. encrypt draws a random
 * k, derives a key stream from kP with kdf and XORs it over the message. decrypt recomputes the
 * same point as d·C1, undoes the XOR and checks the SM3 tag before returning the plaintext. Only
 * mode NONE and padding NOPADDING are accepted.
 */
package com.tellafen.ext.crypto.sm2;

import com.tellafen.ext.digest.sm3.SM3Engine;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x9.X9IntegerConverter;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.ECPublicKeyParameters;
import org2.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org2.bouncycastle.math.ec.ECCurve;
import org2.bouncycastle.math.ec.ECPoint;
import org2.bouncycastle.util.Arrays;

/**
 * SM2 public key encryption (GB/T 32918.4). Encrypts with the public key and decrypts with the
 * private key; the ciphertext is DER SEQUENCE { INTEGER x1, INTEGER y1, OCTET STRING C3 (the SM3
 * hash), OCTET STRING C2 }, where (x1, y1) is C1 = kG.
 */
public class SM2Cipher extends CipherSpi {
    /**
     * Holds the input of every update until doFinal; it is cleared on init and at each doFinal.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean forEncryption;
    private ECPublicKeyParameters pubKey;
    private ECPrivateKeyParameters priKey;
    /**
     * Used only when encrypting, to draw k.
     */
    private SecureRandom random;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("can't support mode " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("NOPADDING")) {
            throw new NoSuchPaddingException("padding not available with SM2");
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // Block size 0 marks this as a non-block cipher; input of any length is accepted.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int len = buffer.size() + inputLen;
        // Encryption adds DER framing, two coordinates and a 32-byte hash: on the 256-bit curve
        // two 33-byte INTEGERs with headers take 70 bytes and the hash 34, so with the remaining
        // headers 128 extra bytes is enough. Decryption output is shorter than its input, so the
        // input length is an upper bound.
        return forEncryption ? len + 128 : len;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        buffer.reset();
        // WRAP_MODE counts as encryption; every other mode, UNWRAP_MODE and unknown values
        // included, is treated as decryption.
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            if (!(key instanceof PublicKey)) {
                throw new InvalidKeyException("SM2 encryption needs a public key");
            }
            forEncryption = true;
            // The instanceof test only ensures a public key; whether it is an EC key is left to
            // ECUtil.
            pubKey = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter((PublicKey) key);
            // A null random falls back to a new SecureRandom.
            this.random = random != null ? random : new SecureRandom();
        } else {
            if (!(key instanceof PrivateKey)) {
                throw new InvalidKeyException("SM2 decryption needs a private key");
            }
            forEncryption = false;
            // The key of the other direction is kept from any earlier init, but only the one
            // matching forEncryption is ever read.
            priKey = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) key);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Algorithm parameters are ignored in both overloads; the key alone fixes the curve.
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffer.write(input, inputOffset, inputLen);
        // All output comes from doFinal, so updates return an empty array or report 0 bytes
        // written.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // input is null when doFinal is called without final data, and the buffered bytes alone
        // are processed.
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        // The buffer is cleared before the operation runs, so a failed decryption still leaves the
        // cipher ready for the next message.
        buffer.reset();
        return forEncryption ? encrypt(data) : decrypt(data);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        // The result is computed before the size check, so a too-short output buffer still
        // consumes the buffered input.
        if (output.length - outputOffset < out.length) {
            throw new ShortBufferException("output buffer too short");
        }
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    private byte[] encrypt(byte[] m) throws IllegalBlockSizeException {
        ECDomainParameters ec = pubKey.getParameters();
        BigInteger n = ec.getN();
        // Retries with a fresh k whenever the key stream comes out all zero, since the XOR would
        // then leave the message unchanged.
        while (true) {
            BigInteger k;
            do {
                // Draws n.bitLength() random bits and rejects 0 and values of n or more, so k is
                // uniform in [1, n−1].
                k = new BigInteger(n.bitLength(), random);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            ECPoint c1 = ec.getG().multiply(k);
            ECPoint p2 = pubKey.getQ().multiply(k);
            // Coordinates are left-padded to the field length (32 bytes here), so values with
            // leading zero bytes give the same kdf and hash input on both sides.
            byte[] x2 = coordinate(ec, p2.getX().toBigInteger());
            byte[] y2 = coordinate(ec, p2.getY().toBigInteger());
            byte[] t = kdf(x2, y2, m.length);
            // An empty message gives an empty key stream, which counts as all zero, so the check
            // is skipped at length 0; otherwise the loop would never end.
            if (m.length > 0 && allZero(t)) {
                continue;
            }
            for (int i = 0; i < t.length; i++) {
                t[i] ^= m[i];
            }
            // C1 is stored as two unpadded DER INTEGERs; decrypt reads them back as numbers, so
            // their byte length does not matter.
            ASN1Encodable[] parts = {new DERInteger(c1.getX().toBigInteger()), new DERInteger(c1.getY().toBigInteger()),
                    new DEROctetString(hash(x2, m, y2)), new DEROctetString(t)};
            return new DERSequence(parts).getDEREncoded();
        }
    }

    private byte[] decrypt(byte[] c) throws BadPaddingException {
        BigInteger x1, y1;
        byte[] c3, c2;
        try {
            // Any parse or cast failure, fewer than four elements included, becomes a
            // BadPaddingException.
            ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(c);
            x1 = ((DERInteger) seq.getObjectAt(0)).getValue();
            y1 = ((DERInteger) seq.getObjectAt(1)).getValue();
            c3 = ((ASN1OctetString) seq.getObjectAt(2)).getOctets();
            c2 = ((ASN1OctetString) seq.getObjectAt(3)).getOctets();
        } catch (Exception e) {
            throw new BadPaddingException("invalid SM2 ciphertext: " + e.getMessage());
        }
        ECDomainParameters ec = priKey.getParameters();
        ECCurve curve = ec.getCurve();
        // C1 must lie on the curve: y^2 = x^3 + ax + b
        if (!curve.fromBigInteger(y1).square().equals(curve.fromBigInteger(x1).square()
                .multiply(curve.fromBigInteger(x1)).add(curve.getA().multiply(curve.fromBigInteger(x1))).add(curve.getB()))) {
            throw new BadPaddingException("invalid SM2 ciphertext: C1 is not on the curve");
        }
        // Multiplying C1 by d gives d·kG = k·P, the same point the sender got from the public key.
        ECPoint p2 = curve.createPoint(x1, y1, false).multiply(priKey.getD());
        byte[] x2 = coordinate(ec, p2.getX().toBigInteger());
        byte[] y2 = coordinate(ec, p2.getY().toBigInteger());
        // The key stream takes C2's length, so the plaintext is exactly as long as C2.
        byte[] m = kdf(x2, y2, c2.length);
        if (c2.length > 0 && allZero(m)) {
            throw new BadPaddingException("invalid SM2 ciphertext: zero key stream");
        }
        for (int i = 0; i < m.length; i++) {
            m[i] ^= c2[i];
        }
        // Compared in constant time; a C3 of the wrong length simply does not match.
        if (!Arrays.constantTimeAreEqual(hash(x2, m, y2), c3)) {
            throw new BadPaddingException("invalid SM2 ciphertext: C3 does not match");
        }
        return m;
    }

    private static byte[] coordinate(ECDomainParameters ec, BigInteger v) {
        X9IntegerConverter conv = new X9IntegerConverter();
        // getByteLength is (field bits + 7) / 8, so 256 bits give 32 bytes, and integerToBytes
        // pads the value on the left to that length.
        return conv.integerToBytes(v, conv.getByteLength(ec.getCurve()));
    }

    /** Key derivation: SM3(x2 || y2 || ct) for ct = 1, 2, ... until klen bytes. */
    private static byte[] kdf(byte[] x2, byte[] y2, int klen) {
        byte[] out = new byte[klen];
        SM3Engine sm3 = new SM3Engine();
        byte[] h = new byte[sm3.getDigestSize()];
        int ct = 1;
        // The counter starts at 1 and is appended big-endian; for klen 40, ct 1 fills bytes 0–31
        // and ct 2 supplies the last 8 from a full 32-byte hash.
        for (int off = 0; off < klen; off += h.length, ct++) {
            sm3.update(x2, 0, x2.length);
            sm3.update(y2, 0, y2.length);
            sm3.update((byte) (ct >>> 24));
            sm3.update((byte) (ct >>> 16));
            sm3.update((byte) (ct >>> 8));
            sm3.update((byte) ct);
            // SM3Engine.doFinal also resets the engine, so every round hashes a fresh x2 || y2 ||
            // ct.
            sm3.doFinal(h, 0);
            System.arraycopy(h, 0, out, off, Math.min(h.length, klen - off));
        }
        return out;
    }

    /**
     * The tag hashes x2, the plaintext, then y2, an order different from kdf's x2 || y2; both
     * sides must use the same one.
     */
    private static byte[] hash(byte[] x2, byte[] m, byte[] y2) {
        SM3Engine sm3 = new SM3Engine();
        sm3.update(x2, 0, x2.length);
        sm3.update(m, 0, m.length);
        sm3.update(y2, 0, y2.length);
        byte[] h = new byte[sm3.getDigestSize()];
        sm3.doFinal(h, 0);
        return h;
    }

    private static boolean allZero(byte[] b) {
        // An empty array counts as all zero, which is why both callers test the length first.
        for (byte v : b) {
            if (v != 0) {
                return false;
            }
        }
        return true;
    }
}
