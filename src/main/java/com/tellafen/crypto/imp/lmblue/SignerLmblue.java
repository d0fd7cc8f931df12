/*
 * Lmblue signer that passes its container, signature name and digest name unchanged to the lmkj
 * signer.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmblue extends SignerLmkj {


    public SignerLmblue(ContainerLmblue container, String sigName, String digName) {
        super(container, sigName, digName);
    }


}
