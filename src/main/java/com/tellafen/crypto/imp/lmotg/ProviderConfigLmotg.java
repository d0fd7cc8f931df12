/*
 * Builds a provider configuration from an XML provider element. Name, deviceName and version come
 * from its attributes, and app name, container name and communication type come from its default
 * child. The deviceName value fills the constructor's providerClass parameter, and the auth code
 * is always empty whatever the attribute holds.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

public class ProviderConfigLmotg extends ProviderConfigLmkj {
	
	/**
	 * Forwards every value unchanged to ProviderConfigLmkj.
	 */
	public ProviderConfigLmotg(String providerName, String providerClass, Version providerVersion,
			String deviceAuthCode, String defaultAppName, String defaultContainerName, String defaultConnectionType) {
		super(providerName, providerClass, providerVersion, deviceAuthCode, defaultAppName, defaultContainerName, defaultConnectionType);
	}
	
	/**
	 * 构造提供者配置实例
	 */
	public static ProviderConfigLmotg create(Element providerTag) throws CryptoConfigException {
		String providerName = ConfigUtil.getAttribute(providerTag, "name");
		String deviceName = ConfigUtil.getAttribute(providerTag, "deviceName");
		Version providerVersioning = Version.parse(ConfigUtil.getAttribute(providerTag, "version"));
		
		Element defaultTag = ConfigUtil.childElement(providerTag, "default");
		// 读取授权码属性，但实际使用空授权码
		ConfigUtil.getAttribute(defaultTag, "authCode");
		String deviceAuthCode = "";
		String defaultAppName = ConfigUtil.getAttribute(defaultTag, "appName");
		String defaultContainerName = ConfigUtil.getAttribute(defaultTag, "containerName");
		String defaultConnectionType = ConfigUtil.getAttribute(defaultTag, "communicateType");
		
		ProviderConfigLmotg providerConfig = new ProviderConfigLmotg(providerName, deviceName, providerVersioning, deviceAuthCode, defaultAppName, defaultContainerName, defaultConnectionType);
		return providerConfig;
	}

}
