package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

/**
 * provider config 类
 * 
 * @see com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj
 * */
public class ProviderConfigLmtf extends ProviderConfigLmkj {

	/**
	 * 构造函数.
	 * 
	 * @param name
	 *            provider的名称
	 * @param deviceName
	 *            设备的名称
	 * @param version
	 *            provider的版本号
	 * @param authCode
	 *            access auth code
	 * @param appName
	 *            容器的应用名称
	 * @param containerName
	 *            容器的名称
	 * @param communicateType
	 *            设备的类型
	 */
	public ProviderConfigLmtf(String name, String deviceName, Version version, String authCode, String appName,
			String containerName, String communicateType) {
		super(name, deviceName, version, authCode, appName, containerName, communicateType);

	}

	/**
	 * 从配置段中创建ProviderConfigLmtf对象.
	 * 
	 * @param el
	 *            配置段的Element对象
	 * @return ProviderConfigLmtf 返回创建的ProviderConfigLmtf对象
	 * @throws CryptoConfigException
	 *             crypto config exception
	 */
	public static ProviderConfigLmtf create(Element el) throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(el, "name");
		String deviceName = ConfigUtil.getAttribute(el, "deviceName");
		// The version attribute is parsed eagerly, so a malformed value fails here before any
		// child element is read.
		Version version = Version.parse(ConfigUtil.getAttribute(el, "version"));
		// The auth code, app name, container name and communicate type all come from the child
		// element named "default", not from el itself.
		Element authEl = ConfigUtil.childElement(el, "default");
		// authCode 会被读取，但创建时使用空串
		ConfigUtil.getAttribute(authEl, "authCode");
		String appName = ConfigUtil.getAttribute(authEl, "appName");
		String containerName = ConfigUtil.getAttribute(authEl, "containerName");
		String communicateType = ConfigUtil.getAttribute(authEl, "communicateType");
		// The empty string goes in the authCode position, whatever the "default" element holds.
		return new ProviderConfigLmtf(name, deviceName, version, "", appName, containerName, communicateType);
	}

}
