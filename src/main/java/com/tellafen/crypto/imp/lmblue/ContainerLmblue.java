/*
 * Lmblue container that hands its device, crypt type and container name straight to the lmkj
 * container.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmblue extends ContainerLmkj {

    public ContainerLmblue(DeviceLmblue provider, String cryptType, String containerName) {
        super(provider, cryptType, containerName);
    }
}
