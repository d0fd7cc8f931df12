/*
 * Implements the UltraSec provider over ProviderBase. listDevices and getConfig both return null,
 * so callers get neither a device list nor a configuration.
 */
package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.List;

/**
 * Implementation of UltraSec provider
 *
 */
public class ProviderUltraSec extends ProviderBase {
    @Override
    public List<? extends Device> listDevices() {
        return null;
    }

    @Override
    public ProviderConfig getConfig() {
        return null;
    }
}
