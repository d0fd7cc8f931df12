/*
 * Mirrors IdCardReader as a package-private final class whose SerialPort is private and built in
 * the constructor. Each method calls the same port method, or returns the same constant, as its
 * namesake there.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

final class SerialIdCardReader {
	private SerialPort serialPort = null;

	public SerialIdCardReader()
	{
		this.serialPort = new SerialPort();
	}

	/**
	 * Passes null to InitIDCardDevice and does not switch card power; ZAZ_api does that before its
	 * own init.
	 */
	public final boolean initIdCard()
	{
		return this.serialPort.InitIDCardDevice(null);
	}

	public final IDCard ReadCard()
	{
		return this.serialPort.ReadCard();
	}

	/**
	 * Returns null without touching the port, as getVersion does.
	 */
	public final String getIDbaseyinan()
	{
		return null;
	}

	public final Bitmap getPhotoBmp()
	{
		return this.serialPort.getPhotoBmp();
	}

	public final boolean isAvailable()
	{
		return true;
	}

	public final String getVersion()
	{
		return null;
	}

	public final boolean FindIDCard()
	{
		return this.serialPort.checkModuleStatus();
	}

	public final boolean SelectCard()
	{
		return this.serialPort.checkAuthStatus();
	}

	/**
	 * readCard uses readIdCardData, while ReadCard uses the port's ReadCard.
	 */
	public final IDCard readCard()
	{
		return this.serialPort.readIdCardData();
	}

	public final String Softmodulenumber()
	{
		return this.serialPort.Softmodulenumber();
	}

	public final boolean lowreadmode()
	{
		return this.serialPort.lowreadmode();
	}

	public final int getIDbaseshenzhen(byte[] idcardData)
	{
		return this.serialPort.getIDbaseshenzhen(idcardData);
	}

	public final String Read_SFZ_PHYIDNumber()
	{
		return this.serialPort.Read_SFZ_PHYIDNumber();
	}

	public final String Read_ICSFZ_PHYIDNumber()
	{
		return this.serialPort.Read_ICSFZ_PHYIDNumber();
	}
}
