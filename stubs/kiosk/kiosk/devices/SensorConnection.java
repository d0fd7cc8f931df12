package kiosk.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB wire to the fingerprint sensor 0x2009:0x7638: Robolectric's USB connection (named in
 * robolectric.properties), with bulk transfers carried to and from the sensor stand-in that a run plugs in.
 */
@Implements(UsbDeviceConnection.class)
public class SensorConnection extends ShadowUsbDeviceConnection {
	public static UsbFingerSensor sensor;

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (sensor == null)
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		// Unlike Android's UsbDeviceConnection, which waits up to timeout milliseconds, this stub
		// ignores timeout and answers at once, so an IN read with nothing queued gives -1 straight
		// away.
		return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? sensor.in(buffer, length)
				: sensor.out(buffer, length);
	}
}
