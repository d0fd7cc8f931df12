/*
 * Wraps SM3WithSM2Signature: the constructor starts verification with a public key, and Digest
 * hashes one whole buffer with the inherited digest.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {

	public SM3Digest(PublicKey publicKey) throws InvalidKeyException {
		super.engineInitVerify(publicKey);
	}

	public byte[] Digest(byte[] pbData) {
		digest.update(pbData, 0, pbData.length);
		byte[] dg = new byte[digest.getDigestSize()];
		digest.doFinal(dg, 0);

		return dg;
	}

}
