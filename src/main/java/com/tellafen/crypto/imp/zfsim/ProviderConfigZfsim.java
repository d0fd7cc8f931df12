/*
 * Holds the settings used to build ProviderZfsim, read from one XML provider element. The name,
 * deviceName and version attributes come from that element itself, while communicateType and
 * appName come from its "default" child element. create reads these values and passes them to the
 * constructor, whose first three arguments go to the ProviderConfig base. ProviderZfsim later
 * hands appName to every device it creates.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/** ProviderConfigZfsim
 *
 * 本类封装了 provider 节点及其 default 子节点中的各个配置项, 用以初始化
 * ProviderZfsim.
 */
public class ProviderConfigZfsim extends ProviderConfig {

	// default 节点属性
	private String communicateType;
	private String appName;


	/**communicateType.
	*/
	public String getCommunicateType() {
		return communicateType;
	}


	/**communicateType.
	*/
	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}


	/**appName.
	*/
	public String getAppName() {
		return appName;
	}


	/**appName.
	*/
	public void setAppName(String appName) {
		this.appName = appName;
	}



	/**构造方法.
	 *
	 * @param name 设备name属性值
	 * @param deviceName 设备名String
	 */
	public ProviderConfigZfsim(String name, String deviceName, Version version, String communicateType, String appName) {
		super(name, deviceName, version);

		this.communicateType = communicateType;
		this.appName = appName;
	}

	/**根据配置节点创建.
	 *
	 * @param element
	 */
	public static ProviderConfigZfsim create(Element element)
			throws CryptoConfigException {

		String name = ConfigUtil.getAttribute(element, "name"); // api节点name属性
		String deviceName = ConfigUtil.getAttribute(element, "deviceName"); // api节点deviceName属性
		// The version attribute is parsed into a Version object here, so any failure from
		// Version.parse happens while the config is being built.
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version")); // api节点version属性

		Element defaultElement = ConfigUtil.childElement(element, "default");
		String communicateType = ConfigUtil.getAttribute(defaultElement, "communicateType");
		// Each DeviceZfsim opens this application in open() and recreates it in format().
		String appName = ConfigUtil.getAttribute(defaultElement, "appName");


		return new ProviderConfigZfsim(name, deviceName, version, communicateType, appName);
	}
}
