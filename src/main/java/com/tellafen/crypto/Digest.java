/*
 * Hash contract with incremental use (update, then getDigest) and one-shot digest calls. Creator
 * takes an instance from the ObjectFactory singleton, initializes it with a mechanism name such as
 * SM3, and wraps any failure, including factory loading errors, in DigestException.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.DigestException;

public interface Digest {
	
	public static final String SM3 = "SM3";
	
	public void init(String mech);
	public void update(byte[] data, int offset, int len);
	public byte[] getDigest();
	public byte[] digest(byte[] data);
	public byte[] digest(byte[] data, int offset, int len);
	
	public static class Creator {
		public static Digest create(Context context, String mech) throws DigestException {
			try {
				Digest digest =  ObjectFactory.getInstance(context).createDigest();
				digest.init(mech);
				
				return digest;
			}catch(Exception e) {
				throw new DigestException(e);
			}
		} 
	}
}
