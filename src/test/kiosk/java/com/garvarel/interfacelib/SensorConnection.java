package com.garvarel.interfacelib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import kiosk.devices.UsbFingerSensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Robolectric's USB connection, with bulk transfers carried to and from the sensor stand-in that a test plugs in. */
@Implements(UsbDeviceConnection.class)
public class SensorConnection extends ShadowUsbDeviceConnection {
	static UsbFingerSensor sensor;

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (sensor == null)
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? sensor.in(buffer, length)
				: sensor.out(buffer, length);
	}
}
