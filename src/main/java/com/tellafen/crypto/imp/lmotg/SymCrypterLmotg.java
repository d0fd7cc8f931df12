/*
 * Symmetric crypter for DeviceLmotg whose buffering, algorithm mapping and device calls all come
 * from SymCrypterLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmotg extends SymCrypterLmkj {
	
	public SymCrypterLmotg(DeviceLmotg device, String alg, boolean encrypt, byte[] key, byte[] iv) {
		super(device, alg, encrypt, key, iv);
	}
	
}
