/*
 * Exposes the SM3 digest held inside the SM2-with-SM3 signature class as a plain hashing call.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {
	// 以公钥初始化验签状态，之后用其摘要对象计算SM3摘要
	public SM3Digest(PublicKey pubKey) throws InvalidKeyException {
		super.engineInitVerify(pubKey);
	}

	public byte[] Digest(byte[] msg){
		// The whole message is hashed in one update, so msg must not be null.
		digest.update(msg, 0, msg.length);
		byte[] md = new byte[digest.getDigestSize()];
		digest.doFinal(md, 0);
		return md;
	}
}
