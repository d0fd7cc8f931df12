/*
 * Signer bound to ContainerLmotg that inherits all buffering and signing from SignerLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmotg extends SignerLmkj {

	public SignerLmotg(ContainerLmotg container, String alg, String type) {
		super(container, alg, type);
	}

}
