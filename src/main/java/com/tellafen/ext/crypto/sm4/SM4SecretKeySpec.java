/*
 * Secret key spec that tags the given raw key bytes with the algorithm name SM4, so callers need
 * not pass the name.
 */
package com.tellafen.ext.crypto.sm4;

import javax.crypto.spec.SecretKeySpec;

public class SM4SecretKeySpec extends SecretKeySpec {

	private static final long serialVersionUID = -3315212819899104375L;

	public SM4SecretKeySpec(byte[] value) {
		super(value, "SM4");
	}

}
