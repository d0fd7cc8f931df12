/*
 * Version gate that accepts a version comparing no greater than its own, and rejects a provider
 * whose name is mapped to a version lower than the provider's.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

import java.util.Map;

public class GreaterVersionChecker implements VersionChecker {

    private Version version;
    private Map<String, Version> providerVersion;

    public GreaterVersionChecker(Version version) {
        this.version = version;
    }

    public GreaterVersionChecker(Version version, Map<String, Version> providerVersion) {
        this.version = version;
        this.providerVersion = providerVersion;
    }

    @Override
    public boolean checkVersion(Version version) {
        return this.version.compareTo(version) >= 0;
    }

    @Override
    public boolean checkProviderVersion(ProviderConfig providerConfig) {
        // The one-argument constructor leaves the map null, so every provider passes.
        if (providerVersion == null) {
            return true;
        }
        // A provider whose name matches no key also passes.
        for (String key : providerVersion.keySet()) {
            if (providerConfig.getName().equals(key)
                    && providerVersion.get(key).compareTo(providerConfig.getVersion()) < 0) {
                return false;
            }
        }
        return true;
    }
}
