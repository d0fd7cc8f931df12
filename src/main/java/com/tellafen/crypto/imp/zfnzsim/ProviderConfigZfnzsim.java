/*
 * Holds the SIM key provider's configuration: the base name, device name and version, plus a
 * communication type and application name. create builds it from an XML element, and the setters
 * let these two extra values be changed afterwards.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigZfnzsim extends ProviderConfig {

	private String communicateType;
	private String appName;
	
	public String getCommunicateType() {
		return communicateType;
	}

	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}
	
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * ct is stored as the communication type; the other three go to the base ProviderConfig.
	 */
	public ProviderConfigZfnzsim(String name, String deviceName, Version version, String ct, String appName) {
		super(name, deviceName, version);
		
		this.communicateType = ct;
		this.appName = appName;
		
	}
	
    /**
     * Reads name, deviceName and version from elem itself, but communicateType and appName from
     * its child element named default; Version.parse turns the version text into a Version.
     */
    public static ProviderConfigZfnzsim create(Element elem) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(elem ,"name");
        String deviceName = ConfigUtil.getAttribute(elem, "deviceName");
        Version version = Version.parse(ConfigUtil.getAttribute(elem, "version"));       
 
        Element elemDefault = ConfigUtil.childElement(elem,"default");
        String type = ConfigUtil.getAttribute(elemDefault ,"communicateType");
        String appName = ConfigUtil.getAttribute(elemDefault ,"appName");
        
        return new ProviderConfigZfnzsim(name, deviceName, version, type, appName);
	}
}
