package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

/** 
 * 福特信软-LMTF容器实现类.
 * @see ContainerLmkj
 */
public class ContainerLmtf extends ContainerLmkj{

	/** 
	 * 福特信软-LMTF容器实现类.构造函数
	 * @param device 打开容器的设备引用
	 * @param appName 容器的应用名称
	 * @param containerName 容器名称
	 */
	public ContainerLmtf(DeviceLmtf device, String appName, String containerName) {
		// All container behaviour comes from ContainerLmkj; this subclass only narrows the device
		// type to DeviceLmtf.
		super(device ,appName, containerName);
	}
}
