/*
 * Signs and verifies a given hash value with SM2. init stores the key and random source,
 * generateSignature draws random k until both r and s are usable, and verifySignature checks the
 * ranges and recomputes r from sG + tP. The message is taken as the hash e, an unsigned big-endian
 * number; no Z value is computed here.
 */
package com.tellafen.ext.signature.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org2.bouncycastle.crypto.CipherParameters;
import org2.bouncycastle.crypto.DSA;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECKeyParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.ECPublicKeyParameters;
import org2.bouncycastle.crypto.params.ParametersWithRandom;
import org2.bouncycastle.math.ec.ECPoint;

/**
 * SM2 digital signature (GB/T 32918.2) over an already computed hash e = SM3(Z || M).
 */
public class SM2DefaultSigner implements DSA {
    private ECKeyParameters key;
    private SecureRandom random;

    public void init(boolean forSigning, CipherParameters param) {
        if (forSigning) {
            // Without ParametersWithRandom a new SecureRandom is used; a public key passed for
            // signing fails in the cast.
            if (param instanceof ParametersWithRandom) {
                ParametersWithRandom rParam = (ParametersWithRandom) param;
                random = rParam.getRandom();
                key = (ECPrivateKeyParameters) rParam.getParameters();
            } else {
                random = new SecureRandom();
                key = (ECPrivateKeyParameters) param;
            }
        } else {
            // Verification needs no random source, so none is set.
            key = (ECPublicKeyParameters) param;
        }
    }

    public BigInteger[] generateSignature(byte[] message) {
        ECDomainParameters ec = key.getParameters();
        BigInteger n = ec.getN();
        BigInteger e = new BigInteger(1, message);
        // This cast fails if init was called for verification.
        BigInteger d = ((ECPrivateKeyParameters) key).getD();
        BigInteger r, s;
        do {
            BigInteger k;
            do {
                k = new BigInteger(n.bitLength(), random);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            ECPoint p = ec.getG().multiply(k);
            r = e.add(p.getX().toBigInteger()).mod(n);
            // r = 0 or r + k = n makes the signature unusable, so a new k is drawn.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // s = (1 + d)⁻¹ · (k − r·d) mod n; BigInteger.mod keeps the result in [0, n−1] even
            // when k − r·d is negative.
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[]{r, s};
            }
        } while (true);
    }

    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
        ECDomainParameters ec = key.getParameters();
        BigInteger n = ec.getN();
        // r and s must both lie in [1, n−1], or the signature is rejected at once.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n; t = 0 is rejected.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // For a valid signature this is kG, since s(1 + d) = k − r·d gives s + (r + s)·d ≡ k mod
        // n.
        ECPoint p = ec.getG().multiply(s).add(((ECPublicKeyParameters) key).getQ().multiply(t));
        if (p.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, message);
        // Recomputes r as (e + x) mod n from the point's x coordinate and compares it with the
        // given r.
        return e.add(p.getX().toBigInteger()).mod(n).equals(r);
    }
}
