/*
 * Container type tied to DeviceLmotg, with every operation inherited unchanged from ContainerLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmotg extends ContainerLmkj {
	
	public ContainerLmotg(DeviceLmotg device, String containerName, String type) {
		super(device, containerName, type);
	}
	
}
