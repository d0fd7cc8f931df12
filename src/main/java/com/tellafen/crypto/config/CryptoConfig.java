package com.tellafen.crypto.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.Version;

import java.util.List;

/**
 * A parsed provider-config file: its version and one ProviderConfig per provider element.
 */
public abstract class CryptoConfig {

    private Version version;

    private List<ProviderConfig> providerConfigs;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Null until setProviderConfigs has been called.
     */
    public List<ProviderConfig> getProviderConfigs() {
        return providerConfigs;
    }

    public void setProviderConfigs(List<ProviderConfig> providerConfigs) {
        this.providerConfigs = providerConfigs;
    }

    /**
     * Builds one Provider for each provider config, in the order of the configs.
     */
    public abstract List<Provider> createProviders();
}
