/*
 * Builds an lmblue provider configuration from an XML element. Name, device name and version come
 * from the element's own attributes, and the rest come from its "default" child.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

public class ProviderConfigLmblue extends ProviderConfigLmkj {

    public ProviderConfigLmblue(String name, String deviceName, Version version, String authCode, String appName, String contianerName, String cryptType) {
        super(name, deviceName, version, authCode, appName, contianerName, cryptType);
    }

    /**
     * Reads all seven values before constructing, so the config object is built once from a
     * complete set.
     */
    public static ProviderConfigLmblue create(Element e) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(e, "name");
        String deviceName = ConfigUtil.getAttribute(e, "deviceName");
        Version version = Version.parse(ConfigUtil.getAttribute(e, "version"));

        Element defE = ConfigUtil.childElement(e, "default");
        String authCode = ConfigUtil.getAttribute(defE, "authCode");
        String appName = ConfigUtil.getAttribute(defE, "appName");
        String contianerName = ConfigUtil.getAttribute(defE, "containerName");
        // The communicateType attribute is read here and passed in the constructor's cryptType
        // position, after authCode, appName and containerName.
        String keyType = ConfigUtil.getAttribute(defE, "communicateType");

        return new ProviderConfigLmblue(name, deviceName, version, authCode, appName, contianerName, keyType);
    }
}
