/*
 * Lmblue provider whose newDevice override builds DeviceLmblue objects from this provider's
 * configuration.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.DeviceLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmblue extends ProviderLmkj {

    public ProviderLmblue(ProviderConfigLmblue config) {
        super(config);
    }

    @Override
    protected DeviceLmkj newDevice(String name) {
        // The configured authCode fills the device PIN argument.
        return new DeviceLmblue(this, name, getConfig().getAuthCode(), getConfig().getAppName(), getConfig().getContainerName());
    }
}
