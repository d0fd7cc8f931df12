package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

/** 
 * the asymcrypter for Lmtf device
 * @see com.tellafen.crypto.AsymCrypter
 */
public class AsymCrypterLmtf extends AsymCrypterLmkj {

	//判断加密：true,否则解密
	private boolean encrypt;
	//ContainerLmTF对象引用
	private ContainerLmtf container = null;


	/**
	 * @param container 提供数字证书的容器引用
	 * @param encrypt 是否加密
	 * @param keyName 密钥的名称
	 * */
	public AsymCrypterLmtf(ContainerLmtf container, boolean encrypt, String keyName) {
		// The encrypt flag and container are handed to the superclass only, so this class's own
		// encrypt and container fields stay at their defaults.
		super(container, encrypt, keyName);
	}


}
