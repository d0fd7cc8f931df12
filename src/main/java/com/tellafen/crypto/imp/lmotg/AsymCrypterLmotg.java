/*
 * Narrows AsymCrypterLmkj to ContainerLmotg and adds no behaviour of its own.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmotg extends AsymCrypterLmkj {
	
	/**
	 * 构造非对称算法处理类实例
	 */
	public AsymCrypterLmotg(ContainerLmotg container, boolean encrypt, String alg) {
		super(container, encrypt, alg);
	}
	
}
