package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * What every provider element of the config names: the provider name, the name of its devices and
 * its version. Each device type adds its own settings in a subclass.
 */
public abstract class ProviderConfig {

    private String name;

    private String deviceName;

    private Version version;

    /**
     * Values are fixed here; the class has no setters.
     */
    public ProviderConfig(String name, String deviceName, Version version) {
        this.name = name;
        this.deviceName = deviceName;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Version getVersion() {
        return version;
    }
}
