/*
 * Lmblue device that forwards provider, device name, PIN, application name and container name
 * unchanged to the lmkj device constructor.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

public class DeviceLmblue extends DeviceLmkj {
    public DeviceLmblue(Provider provider, String deviceName, String devicePin, String appName, String containerName) {
        super(provider, deviceName, devicePin, appName, containerName);
    }

}
