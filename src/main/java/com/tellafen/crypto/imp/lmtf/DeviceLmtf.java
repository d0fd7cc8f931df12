package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

/** 
 * 福特信软-设备连接实现类.
 * @see DeviceLmkj
 */
public class DeviceLmtf extends DeviceLmkj {

	/**
	 * 福特信软-设备连接实现类。构造函数
	 * @param provider 提供者对象
	 * @param pin 连接设备所需要的pin码
	 * @param ip 设备的ip地址
	 * @param port 设备端口
	 * @param communicateTypeAndDeviceNo 连接类型和其他信息
	 * */
	public DeviceLmtf(Provider provider ,String pin, String ip, String port,String communicateTypeAndDeviceNo)
	{
		// Every argument is passed through unchanged; connection handling lives entirely in
		// DeviceLmkj.
		super(provider ,pin, ip, port, communicateTypeAndDeviceNo);
	}

}
