package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

/** 
 * 福特信软-对称算法实现类.
 * @see com.tellafen.crypto.SymCrypter
 */
public class SymCrypterLmtf extends SymCrypterLmkj {

	/** 
	 * 福特信软-对称算法实现类.构造函数
	 * @param device 提供容器的设备引用
	 * @param alg 对称算法名称
	 * @param isEncrypt 表示加密或者解密
	 * @param key 密钥
	 * @param IV 初始向量
	 */
	public SymCrypterLmtf(DeviceLmtf device, String alg, boolean isEncrypt,
			byte[] key, byte[] IV) {
		// The key and IV are handed over as given, and the algorithm name is interpreted by
		// SymCrypterLmkj.
		super(device, alg, isEncrypt, key, IV);
	}


}
