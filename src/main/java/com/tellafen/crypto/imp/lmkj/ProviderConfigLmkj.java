/*
 * Holds the settings for one token provider: the inherited name, provider and version, plus an
 * authorization code, application name, container name and communication type. create reads them
 * from a DOM element, taking the last four from its "default" child. ProviderLmkj uses the
 * communication type to pick a driver, and DeviceLmkj receives the other three.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigLmkj extends ProviderConfig{
	
	private String authCode = null;
	private String appName = null;
	private String communicateType = null;
	private String containerName = null;
	
	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCommunicateType() {
		return communicateType;
	}

	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}
	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	/**
	 * Note the parameter order: containerName comes before communicateType.
	 */
	public ProviderConfigLmkj(String name, String provider, Version version,String authCode,String appName,String containerName,String communicateType) {
		super(name, provider, version);
		this.authCode = authCode;
		this.appName = appName;
		this.communicateType = communicateType;
		this.containerName = containerName;
	}

	/**
	 * name, deviceName and version are read from the element itself, and deviceName becomes the
	 * provider argument. Whatever ConfigUtil returns for an absent attribute is stored as it is.
	 */
	public static ProviderConfigLmkj create(Element element)
			throws CryptoConfigException {

		
		String name = ConfigUtil.getAttribute(element, "name");
		String provider = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element,
				"version"));
		
		Element elem = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(elem, "authCode");
		String appName = ConfigUtil.getAttribute(elem, "appName");
		String containerName = ConfigUtil.getAttribute(elem, "containerName");
		String communicateType = ConfigUtil.getAttribute(elem, "communicateType");
		return new ProviderConfigLmkj(name, provider, version,authCode,appName,containerName,communicateType);
	}
}
