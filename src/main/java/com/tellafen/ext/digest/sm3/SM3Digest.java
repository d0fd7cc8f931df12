package com.tellafen.ext.digest.sm3;

import org2.bouncycastle.jce.provider.JDKMessageDigest;

public class SM3Digest extends JDKMessageDigest implements Cloneable {
	public SM3Digest() {
		super(new SM3Engine());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SM3Digest d = (SM3Digest)super.clone();
		// Copies the engine state so that the clone and the original can go on hashing
		// independently.
		d.digest = new SM3Engine((SM3Engine)digest);
		return d;
	}
}
