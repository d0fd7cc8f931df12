/*
 * Wraps SM3WithSM2Signature to expose its inherited digest: the constructor starts verification
 * with a public key, then Digest hashes one whole buffer and returns the finished hash, sized by
 * getDigestSize.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {
	
	public SM3Digest(PublicKey verificationKey) throws InvalidKeyException {
		super.engineInitVerify(verificationKey);
	}

	public byte[] Digest(byte[] tbs) {
		digest.update(tbs, 0, tbs.length);
		byte[] digestOriBuf = new byte[digest.getDigestSize()];
		digest.doFinal(digestOriBuf, 0);
		return digestOriBuf;
	}
	
}
