/*
 * Verifies a signature by feeding the message through the abstract verifyUpdate and then deciding
 * with verifyFinal against the given signature bytes.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.VerifyException;

public abstract class VerifierBase implements Verifier {
	public abstract void verifyUpdate(byte[] msg, int start, int len)  throws VerifyException ;
	public abstract boolean verifyFinal(byte[] sign) throws VerifyException ;

	public boolean verify(byte[] msg, int start, int len, byte[] sign) throws VerifyException {
		verifyUpdate(msg, start, len);
		return verifyFinal(sign);
	}
	public boolean verify( byte[] msg, byte[] sign) throws VerifyException {
		verifyUpdate(msg, 0, msg.length);
		return verifyFinal(sign);
	}
}
