/*
 * Builds the secure-core provider settings from a configuration element: create reads the name,
 * deviceName and version attributes through ConfigUtil and passes them on to the ProviderConfig
 * constructor.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/**
 * Settings of the secure-core provider: the name, device name and version of its element.
 */
public class ProviderConfigSecureCore extends ProviderConfig {

    public ProviderConfigSecureCore(String name, String deviceName, Version version) {
        super(name, deviceName, version);
    }

    public static ProviderConfigSecureCore create(Element e) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(e, "name");
        String deviceName = ConfigUtil.getAttribute(e, "deviceName");
        // The version text goes through Version.parse before the object is built, so whatever that
        // call does with a missing or malformed value happens before construction.
        Version version = Version.parse(ConfigUtil.getAttribute(e, "version"));

        return new ProviderConfigSecureCore(name, deviceName, version);
    }
}
