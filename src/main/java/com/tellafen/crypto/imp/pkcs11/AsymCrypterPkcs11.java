/*
 * Wraps a PKCS#11 session so that one object only encrypts or only decrypts, as fixed at
 * construction. Each crypt call hands the whole input to a single-part session operation, which
 * PKCS#11 requires to be initialised beforehand.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * 提供Pkcs11设备的非对称加解密operation.
 * 
 * @see com.tellafen.crypto.AsymCrypter
 */
public class AsymCrypterPkcs11 implements AsymCrypter {
	/** the pkcs11 session. */
	private Session session;
	
	/** 是否是加密操作. */
	private boolean encrypt;

	/**
	 * 提供Pkcs11设备的非对称加解密operation.
	 * 
	 * @param session
	 *            the session
	 * @param encrypt
	 *            the encrypt
	 */
	public AsymCrypterPkcs11(Session session, boolean encrypt) {
		this.session = session;
		this.encrypt = encrypt;
	}

	
	/* 
	 * @see com.tellafen.crypto.AsymCrypter#crypt(byte[])
	 */
	@Override
	public byte[] crypt(final byte[] original) throws AsymCryptException {
		try {
			if (encrypt) {
				return session.encrypt(original);
			} else {
				return session.decrypt(original);
			}
		} catch (TokenException e) {
			// Callers see token failures only as AsymCryptException, with the TokenException as
			// its cause.
			throw new AsymCryptException(e);
		}
	}
}
