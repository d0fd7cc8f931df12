/*
 * Hashes a byte array with the digest engine inherited from the SM3-with-SM2 signature, after the
 * constructor initialises it for verification with the given public key.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Implements the Secure Hash Algorithm with 256 bits hash value(SM3).
 *
 */
public class SM3Digest extends SM3WithSM2Signature {

    public SM3Digest(PublicKey pubKey) throws InvalidKeyException {
        super.engineInitVerify(pubKey);
    }

    public byte[] Digest(byte[] inDigst) {
        // The whole array is hashed in one update.
        digest.update(inDigst, 0, inDigst.length);
        byte[] digest = new byte[this.digest.getDigestSize()];
        this.digest.doFinal(digest, 0);
        return digest;
    }
}
