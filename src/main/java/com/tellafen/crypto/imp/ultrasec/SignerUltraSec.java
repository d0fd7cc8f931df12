/*
 * Implements the UltraSec signer over SignerBase. signUpdate consumes no data, cancel does nothing
 * and signFinal returns a zero-length array, so any call sequence yields an empty signature.
 */
package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

/**
 * Ultrasec Signer Implementation.
 *
 */
public class SignerUltraSec extends SignerBase {
    @Override
    public byte[] signFinal()
            throws SignException, ConnectionException, LoginException {
        return new byte[0];
    }

    @Override
    public void cancel() throws SignException {
    }

    @Override
    public void signUpdate(byte[] data, int offset, int length)
            throws SignException {
    }
}
