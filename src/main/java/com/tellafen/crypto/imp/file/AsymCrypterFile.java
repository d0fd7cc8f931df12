/*
 * Runs each byte array through one caller-supplied Cipher in a single doFinal call, rewrapping any
 * failure as AsymCryptException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

public class AsymCrypterFile implements AsymCrypter {
	private Cipher cipher;

	public AsymCrypterFile(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte[] crypt(byte[] bytes) throws AsymCryptException {
		try {
			// The cipher must already be initialized; doFinal then resets it so the next call can
			// reuse it.
			return this.cipher.doFinal(bytes);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
}
