/*
 * Checks signatures with the JCE Signature passed to the constructor: verifyUpdate streams data
 * into it, verifyFinal compares the signature bytes, and JCE exceptions are wrapped in
 * VerifyException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.exception.VerifyException;

import java.security.Signature;

public class JceVerifier extends VerifierBase {

    private Signature sign = null;

    public JceVerifier(Signature sign) {
        this.sign = sign;
    }


    @Override
    public void verifyUpdate(byte[] buf, int offset, int len) throws VerifyException {

        try {
            sign.update(buf, offset, len);
        } catch (Exception e) {
            throw new VerifyException(e);
        }

    }

    @Override
    public boolean verifyFinal(byte[] sigBytes) throws VerifyException {

        try {
            // verify returns false for a signature that does not match; an exception arises for a
            // badly encoded signature or an uninitialised Signature.
            return sign.verify(sigBytes);
        } catch (Exception e) {
            throw new VerifyException(e);
        }

    }

}
