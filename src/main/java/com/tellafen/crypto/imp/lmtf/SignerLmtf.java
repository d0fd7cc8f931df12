package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

/** 
 * 福特信软-签名实现类.
 * @see com.tellafen.crypto.Signer 
 */
public class SignerLmtf extends SignerLmkj {

	/**
	 * 福特信软-签名实现类. 构造函数
	 * @param container 提供密钥的容器
	 * @param keyContainerName 签名密钥的容器
	 * @param keyName 签名密钥的名称
	 */
	public SignerLmtf(ContainerLmtf container, String keyContainerName, String keyName) {
		// Both key identifiers are passed unchanged; signing is done entirely by SignerLmkj.
		super(container, keyContainerName, keyName);
	}


}
