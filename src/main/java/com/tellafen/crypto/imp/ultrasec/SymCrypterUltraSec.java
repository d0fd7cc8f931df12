/*
 * Implements UltraSec symmetric crypto over SymCrypterBase, passing the algorithm name to the base
 * class. symCryptUpdate and symCryptFinal write nothing to outData and return 0, reporting zero
 * output bytes.
 */
package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

/**
 * Implementation of symmetric crypto with UltraSec
 *
 */
public class SymCrypterUltraSec extends SymCrypterBase {
    public SymCrypterUltraSec(String alg) {
        super(alg);
    }

    @Override
    public int symCryptFinal(byte[] inData, int ofs, int length,
                             byte[] outData, int outofs) throws SymCryptException {
        return 0;
    }

    @Override
    public int symCryptUpdate(byte[] inData, int ofs, int length,
                              byte[] outData, int outofs) throws SymCryptException {
        return 0;
    }
}
