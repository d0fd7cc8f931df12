/*
 * Passes container, encrypt flag and algorithm unchanged to the lmkj asymmetric crypter, adding no
 * behaviour of its own.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmblue extends AsymCrypterLmkj {
    private ContainerLmblue container = null;
    private boolean encrypt;

    public AsymCrypterLmblue(ContainerLmblue container, boolean encrypt, String algorithm) {
        super(container, encrypt, algorithm);
    }
}
