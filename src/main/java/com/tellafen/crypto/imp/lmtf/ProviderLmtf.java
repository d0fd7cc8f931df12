/*
 * Provider for the Lmtf device that keeps all the Lmkj provider behaviour except device creation,
 * which now yields DeviceLmtf instances.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.DeviceLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

/* 
 * 福特信软provider接口实现类<br>
 * 
 * 对provider config的再包装
 * 
 * @see com.tellafen.crypto.imp.lmkj.ProviderLmkj#ProviderLmkj(config)
 */
public class ProviderLmtf extends ProviderLmkj  {

	/* 
	 * 福特信软provider构造函数.
	 * 
	 * @param config
	 *            the config对象
	 */
	public ProviderLmtf(ProviderConfigLmtf config)
	{
		super(config);
	}

	@Override
	protected DeviceLmkj newDevice(String name) {
		// Arguments pass by position: the name, then the config's auth code, app name and
		// container name fill the DeviceLmtf parameters in order.
		return new DeviceLmtf(this, name, getConfig().getAuthCode(), getConfig().getAppName(), getConfig().getContainerName());
	}
}
