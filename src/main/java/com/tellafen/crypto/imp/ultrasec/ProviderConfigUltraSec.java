package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;

/**
 * UltraSec provider's configuration implementation.
 *
 */
public class ProviderConfigUltraSec extends ProviderConfig {
    /**
     * @param name        Provider name
     * @param libraryPath Provider library name
     * @param version     provider version
     */
    public ProviderConfigUltraSec(String name, String libraryPath, Version version) {
        // Adds nothing to ProviderConfig; all three values are passed through unchanged.
        super(name, libraryPath, version);
    }
}
