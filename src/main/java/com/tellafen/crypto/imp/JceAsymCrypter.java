/*
 * Adapts a JCE Cipher to AsymCrypter: each crypt call processes the whole buffer with one doFinal,
 * in whatever mode and key the Cipher was initialised with, and any failure becomes an
 * AsymCryptException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

class JceAsymCrypter implements AsymCrypter {

    private Cipher cipher;

    public JceAsymCrypter(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }
}
