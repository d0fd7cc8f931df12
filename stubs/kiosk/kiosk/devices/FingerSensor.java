package kiosk.devices;

import java.util.Arrays;

/**
 * Stand-in for the finger on a sensor's glass: the 8-bit gray image (rows top down) that a run puts there. The sensor
 * stand-ins capture it through their own window size.
 */
public final class FingerSensor {
	private static byte[] image;
	private static int width;
	private static int height;

	private FingerSensor() {
	}

	public static synchronized void press(byte[] img, int w, int h) {
		image = img.clone();
		width = w;
		height = h;
	}

	public static synchronized void lift() {
		image = null;
	}

	public static synchronized boolean pressed() {
		return image != null;
	}

	/** What a w x h sensor window sees: the finger's image from its top left corner, white where there is no finger. */
	public static synchronized byte[] capture(int w, int h) {
		byte[] out = new byte[w * h];
		Arrays.fill(out, (byte) 0xFF);
		for (int y = 0; image != null && y < Math.min(h, height); y++)
			System.arraycopy(image, y * width, out, y * w, Math.min(w, width));
		return out;
	}
}
