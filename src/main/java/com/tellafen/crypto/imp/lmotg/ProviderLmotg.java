package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmotg extends ProviderLmkj {
	
	/**
	 * 构造提供者实例
	 */
	public ProviderLmotg(ProviderConfigLmotg providerConfig) {
		super(providerConfig);
	}
	
}
