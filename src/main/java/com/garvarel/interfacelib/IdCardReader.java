/*
 * Gives the ID-card side one object that owns a SerialPort created along with it and passes most
 * calls straight to that port. getIDbaseyinan and getVersion return null, and isAvailable returns
 * true, without touching the port.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

public class IdCardReader {
	/**
	 * Public, so callers may also use the port directly instead of going through these methods.
	 */
	public SerialPort serialPort = new SerialPort();
	public IdCardReader() {
	}

	public boolean initIdCard()
	{
		return this.serialPort.InitIDCardDevice(null);
	}

	public IDCard ReadCard()
	{
		return this.serialPort.ReadCard();
	}

	public String getIDbaseyinan()
	{
		return null;
	}

	public Bitmap getPhotoBmp()
	{
		return this.serialPort.getPhotoBmp();
	}

	public boolean isAvailable()
	{
		return true;
	}

	public String getVersion()
	{
		return null;
	}

	/**
	 * FindIDCard maps to checkModuleStatus, and SelectCard maps to checkAuthStatus.
	 */
	public boolean FindIDCard()
	{
		return this.serialPort.checkModuleStatus();
	}

	public boolean SelectCard()
	{
		return this.serialPort.checkAuthStatus();
	}

	/**
	 * Differs from ReadCard only in case, and calls readIdCardData instead of ReadCard.
	 */
	public IDCard readCard()
	{
		return this.serialPort.readIdCardData();
	}

	public String Softmodulenumber()
	{
		return this.serialPort.Softmodulenumber();
	}

	public boolean lowreadmode()
	{
		return this.serialPort.lowreadmode();
	}

	public int getIDbaseshenzhen(byte[] idcardData)
	{
		return this.serialPort.getIDbaseshenzhen(idcardData);
	}

	public String Read_SFZ_PHYIDNumber()
	{
		return this.serialPort.Read_SFZ_PHYIDNumber();
	}

	public String Read_ICSFZ_PHYIDNumber()
	{
		return this.serialPort.Read_ICSFZ_PHYIDNumber();
	}
}
