/*
 * Lmblue symmetric crypter that passes device, algorithm, mode flag, key and IV unchanged to the
 * lmkj symmetric crypter.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmblue extends SymCrypterLmkj {


    public SymCrypterLmblue(DeviceLmblue providerLmkj, String sym_algorithm, boolean encrypt, byte[] key, byte[] iv) {
        super(providerLmkj, sym_algorithm, encrypt, key, iv);
    }


}
