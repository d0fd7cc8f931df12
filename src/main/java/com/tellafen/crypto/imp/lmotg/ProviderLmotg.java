/*
 * Provider whose newDevice builds DeviceLmotg instances from its configuration, leaving everything
 * else to ProviderLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.DeviceLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmotg extends ProviderLmkj {
	
	/**
	 * 构造提供者实例
	 */
	public ProviderLmotg(ProviderConfigLmotg providerConfig) {
		super(providerConfig);
	}
	
	@Override
	protected DeviceLmkj newDevice(String name) {
		return new DeviceLmotg(this, name, getConfig().getAuthCode(), getConfig().getAppName(), getConfig().getContainerName());
	}
}
