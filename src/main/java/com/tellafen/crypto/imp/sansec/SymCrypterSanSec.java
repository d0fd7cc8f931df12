/*
 * Hooks this provider into the symmetric-crypter base by passing the algorithm OID to its
 * constructor; both update and final report zero bytes produced.
 */
package com.tellafen.crypto.imp.sansec;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

public class SymCrypterSanSec extends SymCrypterBase {

	public SymCrypterSanSec(String algOid) {
		super(algOid);
	}

	@Override
	public int symCryptUpdate(byte[] data1, int off1, int len1, byte[] data2,
			int off2) throws SymCryptException {
		return 0;
	}

	@Override
	public int symCryptFinal(byte[] data1, int off1, int len1, byte[] data2,
			int off2) throws SymCryptException {
		return 0;
	}

}
