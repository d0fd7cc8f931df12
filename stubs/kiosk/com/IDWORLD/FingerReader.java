package com.IDWORLD;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import kiosk.devices.FingerSensor;
import kiosk.devices.Ridges;

/**
 * Stand-in for the ID-World fingerprint SDK's reader (USB module 0483:5720, 256x360 images): opens when that device is
 * attached with permission, captures the finger on the glass, and rates, templates and compares with Ridges.
 */
public class FingerReader {
	private static final int VENDOR_ID = 0x0483;
	private static final int PRODUCT_ID = 0x5720;
	private final Activity activity;
	private boolean open;

	public FingerReader(Activity activity, Handler handler, int type) {
		this.activity = activity;
	}

	public boolean openDevice() {
		UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		open = false;
		for (UsbDevice d : usb.getDeviceList().values())
			if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID && usb.hasPermission(d))
				open = true;
		return open;
	}

	public void closeDevice() {
		open = false;
	}

	/** Fills img with a 256x360 capture; 1 when a finger was on the glass, 0 when not, -1 when the device is closed. */
	public int getImage(byte[] img) {
		if (!open)
			return -1;
		byte[] c = FingerSensor.capture(256, 360);
		System.arraycopy(c, 0, img, 0, Math.min(c.length, img.length));
		return FingerSensor.pressed() ? 1 : 0;
	}

	public int GetImageQuality(byte[] img, int width, int height) {
		return Ridges.quality(img, width, height);
	}

	/** Writes the template of the image to tpl and returns the image quality, 0..100. */
	public int CreateTemplate(byte[] img, int width, int height, byte[] tpl) {
		return Ridges.template(img, width, height, tpl);
	}

	public float CompareTemplates(byte[] tpl1, byte[] tpl2) {
		return Ridges.compare(tpl1, tpl2);
	}
}
