/*
 * Device driver that forwards its five constructor arguments to DeviceLmkj, so connection and app
 * handling are inherited.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

/**
 * 龙脉设备驱动类
 * 
 */
public class DeviceLmotg extends DeviceLmkj {
	
	public DeviceLmotg(Provider provider, String deviceName, String authCode, String appName, String connType) {
		super(provider, deviceName, authCode, appName, connType);
	}

}
