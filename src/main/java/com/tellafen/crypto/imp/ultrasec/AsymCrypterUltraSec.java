/*
 * Implements the asymmetric crypter contract for UltraSec. crypt ignores its input and returns a
 * new zero-length array without throwing.
 */
package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

/**
 * Asymmetric encrypter implementation for ultrasec
 * @hide
 */
public class AsymCrypterUltraSec implements AsymCrypter {
    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException {
        return new byte[0];
    }
}
