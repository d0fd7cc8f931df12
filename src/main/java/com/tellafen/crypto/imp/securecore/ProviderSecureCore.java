package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider of secure-core devices. A device is made by hand (createSecureCoreDevice) from its
 * label and the device configuration the secure core needs; the provider lists the devices made.
 */
public class ProviderSecureCore extends ProviderBase {

    private ProviderConfigSecureCore config;

    private List<DeviceSecureCore> devices = new ArrayList<DeviceSecureCore>();

    public ProviderSecureCore(ProviderConfigSecureCore config) {
        this.config = config;
    }

    @Override
    public ProviderConfigSecureCore getConfig() {
        return config;
    }

    @Override
    public List<? extends Device> listDevices() {
        // Returns the internal list itself, so callers see devices created later, and removals
        // made through it change the provider's list.
        return devices;
    }

    public Device createSecureCoreDevice(String deviceLabel, String deviceConfig) throws DeviceException {
        // The device is added only after its constructor returns; on DeviceException the list
        // stays unchanged.
        DeviceSecureCore device = new DeviceSecureCore(this, deviceLabel, deviceConfig);
        devices.add(device);
        return device;
    }
}
