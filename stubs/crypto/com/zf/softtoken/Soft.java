// Stand-in helper (no vendor counterpart): the crypto work shared by the device SDK stand-ins in stubs/crypto
// (SM2 on the ext SM2 curve with SM3, RSA raw/PKCS#1 operations, DES/3DES/AES/SM4 block ciphers, random bytes).
package com.zf.softtoken;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm4.SM4Engine;
import com.tellafen.ext.digest.sm3.SM3Engine;
import com.tellafen.ext.signature.sm2.SM2DefaultSigner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.crypto.BlockCipher;
import org2.bouncycastle.crypto.BufferedBlockCipher;
import org2.bouncycastle.crypto.engines.AESEngine;
import org2.bouncycastle.crypto.engines.DESEngine;
import org2.bouncycastle.crypto.engines.DESedeEngine;
import org2.bouncycastle.crypto.modes.CBCBlockCipher;
import org2.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.KeyParameter;
import org2.bouncycastle.crypto.params.ParametersWithIV;
import org2.bouncycastle.crypto.params.ParametersWithRandom;
import org2.bouncycastle.math.ec.ECPoint;

public final class Soft {
    public static final SecureRandom RND = new SecureRandom();
    public static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

    private Soft() {
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    public static byte[] sm3(byte[]... parts) {
        SM3Engine d = new SM3Engine();
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** Unsigned big-endian value in exactly len bytes (right-aligned). */
    public static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    public static BigInteger num(byte[] b) {
        return new BigInteger(1, b);
    }

    public static byte[] le32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** Copies src into dst (if dst is big enough) and returns the length; -1 if dst is too small. */
    public static int put(byte[] src, byte[] dst) {
        if (dst == null || dst.length < src.length) {
            return -1;
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return src.length;
    }

    // ---------------------------------------------------------------- SM2

    public static X9ECParameters sm2() {
        return SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
    }

    public static ECPoint point(byte[] x, byte[] y) {
        return sm2().getCurve().createPoint(num(x), num(y), false);
    }

    /** A point from 04||x||y, x||y, the 132-byte ECC public key blob or a DER SubjectPublicKeyInfo. */
    public static ECPoint parsePoint(byte[] k) {
        if (k.length == 132) {
            return point(Arrays.copyOfRange(k, 4, 68), Arrays.copyOfRange(k, 68, 132));
        }
        if (k.length == 64) {
            return point(Arrays.copyOfRange(k, 0, 32), Arrays.copyOfRange(k, 32, 64));
        }
        if (k.length == 65 && k[0] == 4) {
            return point(Arrays.copyOfRange(k, 1, 33), Arrays.copyOfRange(k, 33, 65));
        }
        byte[] bits = org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(k).getPublicKeyData().getBytes();
        return parsePoint(bits);
    }

    public static byte[] xy(ECPoint q) {
        return cat(fixed(q.getX().toBigInteger(), 32), fixed(q.getY().toBigInteger(), 32));
    }

    /** New SM2 private key d in [1, n-2]. */
    public static BigInteger sm2NewKey() {
        BigInteger n = sm2().getN();
        BigInteger d;
        do {
            d = new BigInteger(n.bitLength(), RND);
        } while (d.signum() == 0 || d.compareTo(n.subtract(BigInteger.valueOf(2))) > 0);
        return d;
    }

    public static ECPoint sm2Public(BigInteger d) {
        return sm2().getG().multiply(d);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    public static byte[] sm2Z(ECPoint q, byte[] id) {
        X9ECParameters p = sm2();
        int entl = id.length * 8;
        return sm3(new byte[]{(byte) (entl >> 8), (byte) entl}, id,
                fixed(p.getCurve().getA().toBigInteger(), 32), fixed(p.getCurve().getB().toBigInteger(), 32),
                fixed(p.getG().getX().toBigInteger(), 32), fixed(p.getG().getY().toBigInteger(), 32),
                fixed(q.getX().toBigInteger(), 32), fixed(q.getY().toBigInteger(), 32));
    }

    /** Signs the digest e with the ext SM2 signer; returns {r, s}. */
    public static BigInteger[] sm2Sign(BigInteger d, byte[] e) {
        X9ECParameters p = sm2();
        SM2DefaultSigner signer = new SM2DefaultSigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d,
                new ECDomainParameters(p.getCurve(), p.getG(), p.getN())), RND));
        return signer.generateSignature(e);
    }

    private static byte[] kdf(byte[] z, int len) {
        byte[] out = new byte[len];
        int ct = 1;
        for (int off = 0; off < len; off += 32, ct++) {
            byte[] h = sm3(z, new byte[]{(byte) (ct >> 24), (byte) (ct >> 16), (byte) (ct >> 8), (byte) ct});
            System.arraycopy(h, 0, out, off, Math.min(32, len - off));
        }
        return out;
    }

    /** SM2 encryption; returns {x1, y1, C3 (hash), C2 (cipher)} with 32-byte coordinates. */
    public static byte[][] sm2Encrypt(ECPoint q, byte[] m) {
        while (true) {
            BigInteger k = sm2NewKey();
            ECPoint c1 = sm2().getG().multiply(k);
            ECPoint s = q.multiply(k);
            byte[] x2 = fixed(s.getX().toBigInteger(), 32), y2 = fixed(s.getY().toBigInteger(), 32);
            byte[] t = kdf(cat(x2, y2), m.length);
            boolean zero = true;
            for (byte b : t) {
                zero &= b == 0;
            }
            if (zero && m.length > 0) {
                continue;
            }
            byte[] c2 = new byte[m.length];
            for (int i = 0; i < m.length; i++) {
                c2[i] = (byte) (m[i] ^ t[i]);
            }
            return new byte[][]{fixed(c1.getX().toBigInteger(), 32), fixed(c1.getY().toBigInteger(), 32), sm3(x2, m, y2), c2};
        }
    }

    /** SM2 decryption; null when the point is off the curve or the hash does not match. */
    public static byte[] sm2Decrypt(BigInteger d, byte[] x1, byte[] y1, byte[] c3, byte[] c2) {
        try {
            ECPoint s = point(x1, y1).multiply(d);
            byte[] x2 = fixed(s.getX().toBigInteger(), 32), y2 = fixed(s.getY().toBigInteger(), 32);
            byte[] t = kdf(cat(x2, y2), c2.length);
            byte[] m = new byte[c2.length];
            for (int i = 0; i < m.length; i++) {
                m[i] = (byte) (c2[i] ^ t[i]);
            }
            return Arrays.equals(sm3(x2, m, y2), c3) ? m : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- RSA

    public static KeyPair rsaNewKey(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits, RND);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Raw RSA with the public key; null if the input is not below the modulus. */
    public static byte[] rsaPublic(RSAPublicKey k, byte[] in) {
        BigInteger m = num(in);
        if (m.compareTo(k.getModulus()) >= 0) {
            return null;
        }
        return fixed(m.modPow(k.getPublicExponent(), k.getModulus()), (k.getModulus().bitLength() + 7) / 8);
    }

    /** Raw RSA with the private key; null if the input is not below the modulus. */
    public static byte[] rsaPrivate(RSAPrivateKey k, byte[] in) {
        BigInteger c = num(in);
        if (c.compareTo(k.getModulus()) >= 0) {
            return null;
        }
        return fixed(c.modPow(k.getPrivateExponent(), k.getModulus()), (k.getModulus().bitLength() + 7) / 8);
    }

    /** PKCS#1 v1.5 block of type 1 (signature) or 2 (encryption) for a k-byte modulus; null if data is too long. */
    public static byte[] pkcs1Pad(byte[] data, int k, int type) {
        if (data.length > k - 11) {
            return null;
        }
        byte[] b = new byte[k];
        b[1] = (byte) type;
        for (int i = 2; i < k - data.length - 1; i++) {
            b[i] = type == 1 ? (byte) 0xff : (byte) (RND.nextInt(255) + 1);
        }
        System.arraycopy(data, 0, b, k - data.length, data.length);
        return b;
    }

    /** Removes PKCS#1 v1.5 padding of the given type; null if the block is malformed. */
    public static byte[] pkcs1Unpad(byte[] b, int type) {
        if (b == null || b.length < 11 || b[0] != 0 || b[1] != type) {
            return null;
        }
        int i = 2;
        while (i < b.length && b[i] != 0) {
            i++;
        }
        if (i == b.length || i < 10) {
            return null;
        }
        return Arrays.copyOfRange(b, i + 1, b.length);
    }

    // ---------------------------------------------------------------- block ciphers

    /**
     * A block cipher: alg is "DES", "DESede", "AES" or "SM4"; cbc selects CBC (else ECB); pad selects PKCS#5/7
     * padding. Null on an unknown algorithm or a wrong key length.
     */
    public static BufferedBlockCipher cipher(String alg, boolean encrypt, byte[] key, boolean cbc, byte[] iv, boolean pad) {
        BlockCipher e;
        if ("DES".equals(alg) && key.length == 8) {
            e = new DESEngine();
        } else if ("DESede".equals(alg) && (key.length == 16 || key.length == 24)) {
            e = new DESedeEngine();
        } else if ("AES".equals(alg) && (key.length == 16 || key.length == 24 || key.length == 32)) {
            e = new AESEngine();
        } else if ("SM4".equals(alg) && key.length == 16) {
            e = new SM4Engine();
        } else {
            return null;
        }
        int bs = e.getBlockSize();
        if (cbc) {
            e = new CBCBlockCipher(e);
        }
        BufferedBlockCipher c = pad ? new PaddedBufferedBlockCipher(e) : new BufferedBlockCipher(e);
        KeyParameter kp = new KeyParameter(key);
        c.init(encrypt, cbc ? new ParametersWithIV(kp, Arrays.copyOf(iv == null ? new byte[0] : iv, bs)) : kp);
        return c;
    }

    /** Runs data through a fresh cipher (see cipher); null on any error (key, data length, padding). */
    public static byte[] sym(String alg, boolean encrypt, byte[] key, boolean cbc, byte[] iv, boolean pad, byte[] data) {
        BufferedBlockCipher c = cipher(alg, encrypt, key, cbc, iv, pad);
        return c == null ? null : run(c, data, true);
    }

    /** Feeds data to c (and finishes it if last); null on a data length or padding error. */
    public static byte[] run(BufferedBlockCipher c, byte[] data, boolean last) {
        try {
            byte[] out = new byte[c.getOutputSize(data.length)];
            int n = c.processBytes(data, 0, data.length, out, 0);
            if (last) {
                n += c.doFinal(out, n);
            }
            return Arrays.copyOf(out, n);
        } catch (Exception ex) {
            return null;
        }
    }
}
