package com.BRMicro;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.TreeMap;

import kiosk.devices.FingerSensor;
import kiosk.devices.Ridges;

/**
 * Stand-in for the BR Micro fingerprint module's SDK (USB module 0483:5720): an image buffer, two feature buffers
 * (1, 2) and a template library of 1000 places kept by the module. Cmd* calls return 1 when the command was executed,
 * and write the module's result to sn[0]: 0 OK, 1 failed (no finger, no match, bad template, empty place).
 * Templates come from Ridges; two match at an agreement of 0.6 or more.
 */
public class NETLH_E {
	private static final int VENDOR_ID = 0x0483;
	private static final int PRODUCT_ID = 0x5720;
	private static final int PLACES = 1000;
	private static final float MATCH = 0.6f;
	/** the module's template library, kept while the process runs */
	private static final TreeMap<Integer, byte[]> library = new TreeMap<Integer, byte[]>();

	private boolean open;
	private byte[] image;
	private int width;
	private int height;
	private final byte[][] chars = new byte[3][];

	/** Opens the module when it is attached with permission. */
	public boolean Init() {
		UsbManager usb = (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
		open = false;
		for (UsbDevice d : usb.getDeviceList().values())
			if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID && usb.hasPermission(d))
				open = true;
		return open;
	}

	public boolean Close() {
		open = false;
		return true;
	}

	/** Sets the device node's access mode; nothing to set here. */
	public int CmdDeviceGetChmod(int mode) {
		return 1;
	}

	/** Captures an image; sn[0] 0 when a finger is on the glass. */
	public int CmdGetRedressImage(int[] sn) {
		if (!open)
			return 0;
		sn[0] = FingerSensor.pressed() ? 0 : 1;
		if (sn[0] == 0)
			set(FingerSensor.capture(256, 360), 256, 360);
		return 1;
	}

	/** Uploads the image as 256x288. */
	public int CmdUpLoadRedressImage(byte[] img) {
		return upload(img, 288);
	}

	public int CmdUpLoadRedressImage256x360(byte[] img) {
		return upload(img, 360);
	}

	public int CmdDownLoadImagebyte(byte[] img, int length) {
		if (!open || img == null || length <= 0 || length > img.length || length % 256 != 0)
			return 0;
		set(Arrays.copyOf(img, length), 256, length / 256);
		return 1;
	}

	/** Makes the features of the image in buffer id (1 or 2); sn[0] 1 when the image has too few ridges. */
	public int CmdGenChar(int id, int[] sn) {
		if (!open || image == null || id < 1 || id > 2)
			return 0;
		byte[] t = new byte[Ridges.size(width, height)];
		boolean ok = Ridges.template(image, width, height, t) >= 40;
		chars[id] = ok ? t : null;
		sn[0] = ok ? 0 : 1;
		return 1;
	}

	public int CmdGetChar(int id, byte[] model, int[] sn) {
		return getChar(id, model, sn);
	}

	public int CmdGetCharExt(int id, byte[] model, int[] sn) {
		return getChar(id, model, sn);
	}

	public int CmdPutChar(int id, byte[] model, int[] sn) {
		return putChar(id, model, sn);
	}

	public int CmdPutCharExt(int id, byte[] model, int[] sn) {
		return putChar(id, model, sn);
	}

	/** Compares buffers 1 and 2: score[0] 0..100, sn[0] 0 when they match. */
	public int CmdMatchChar(int[] score, int[] sn) {
		if (!open)
			return 0;
		float r = Ridges.compare(chars[1], chars[2]);
		score[0] = Math.round(r * 100);
		sn[0] = r >= MATCH ? 0 : 1;
		return 1;
	}

	/** Stores buffer 1 at place id; count[0] is the number of stored templates. */
	public int CmdStoreChar(int id, int[] count, int[] score, int[] sn) {
		if (!open)
			return 0;
		sn[0] = chars[1] == null || id < 0 || id >= PLACES ? 1 : 0;
		if (sn[0] == 0)
			library.put(id, chars[1].clone());
		count[0] = library.size();
		return 1;
	}

	/** Searches the library for buffer id: place[0] the best place, score[0] its score, sn[0] 0 when it matches. */
	public int CmdSearchChar(int id, int[] score, int[] place, int[] sn) {
		if (!open || id < 1 || id > 2)
			return 0;
		float best = 0;
		place[0] = -1;
		for (Integer k : library.keySet()) {
			float r = Ridges.compare(chars[id], library.get(k));
			if (r > best) {
				best = r;
				place[0] = k;
			}
		}
		score[0] = Math.round(best * 100);
		sn[0] = best >= MATCH ? 0 : 1;
		return 1;
	}

	public int CmdDelChar(int id, int[] sn) {
		if (!open)
			return 0;
		sn[0] = library.remove(id) == null ? 1 : 0;
		return 1;
	}

	/** Clears the library. */
	public int CmdResumeFactory(int[] sn) {
		if (!open)
			return 0;
		library.clear();
		sn[0] = 0;
		return 1;
	}

	public int CmdReadParaTable(PARA_TABLE table, int[] sn) {
		if (!open)
			return 0;
		table.dwFingerNum = PLACES;
		table.cproductModel = "BR-FP stand-in";
		table.cSWVersion = "1.0";
		table.cManuFacture = "stand-in";
		sn[0] = 0;
		return 1;
	}

	/** Index of count places from start: 1 where a template is stored. */
	public int CmdGetMBIndex(byte[] index, int start, int count, int[] sn) {
		if (!open)
			return 0;
		for (int i = 0; i < count && i < index.length; i++)
			index[i] = (byte) (library.containsKey(start + i) ? 1 : 0);
		sn[0] = 0;
		return 1;
	}

	private void set(byte[] img, int w, int h) {
		image = img;
		width = w;
		height = h;
	}

	private int upload(byte[] img, int h) {
		if (!open || image == null)
			return 0;
		System.arraycopy(image, 0, img, 0, Math.min(256 * Math.min(h, height), img.length));
		return 1;
	}

	private int getChar(int id, byte[] model, int[] sn) {
		if (!open || id < 1 || id > 2)
			return 0;
		sn[0] = chars[id] == null ? 1 : 0;
		if (chars[id] != null)
			System.arraycopy(chars[id], 0, model, 0, Math.min(chars[id].length, model.length));
		return 1;
	}

	private int putChar(int id, byte[] model, int[] sn) {
		if (!open || id < 1 || id > 2 || model == null)
			return 0;
		boolean ok = model.length >= 4 && model[0] == 'R' && model[1] == 'T';
		chars[id] = ok ? model.clone() : null;
		sn[0] = ok ? 0 : 1;
		return 1;
	}
}
