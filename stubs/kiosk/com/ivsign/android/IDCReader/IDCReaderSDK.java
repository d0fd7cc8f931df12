package com.ivsign.android.IDCReader;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the ID-card photo decoder. Its photo block is a plain 32x32 8-bit gray image (rows top down), which
 * a(packet, directory) writes as /mnt/sdcard/wltlib/zp.bmp, a 24-bit BMP.
 */
public class IDCReaderSDK {
	private static final int SIDE = 32;

	/** Initialises the decoder: 0 when ready. */
	public static int e() {
		return 0;
	}

	/** Decodes the photo block at offset 270 of the 1384-byte packet; 1 when zp.bmp was written, else a negative code. */
	public static int a(byte[] packet, byte[] directory) {
		if (packet == null || packet.length < 270 + SIDE * SIDE)
			return -1;
		int row = SIDE * 3, size = 54 + row * SIDE;
		byte[] bmp = new byte[size];
		bmp[0] = 'B';
		bmp[1] = 'M';
		le(bmp, 2, size);
		bmp[10] = 54;
		bmp[14] = 40;
		le(bmp, 18, SIDE);
		le(bmp, 22, SIDE);
		bmp[26] = 1;
		bmp[28] = 24;
		le(bmp, 34, row * SIDE);
		for (int y = 0; y < SIDE; y++)
			for (int x = 0; x < SIDE; x++)
				for (int k = 0; k < 3; k++)
					bmp[54 + (SIDE - 1 - y) * row + x * 3 + k] = packet[270 + y * SIDE + x];
		try (FileOutputStream out = new FileOutputStream("/mnt/sdcard/wltlib/zp.bmp")) {
			out.write(bmp);
		} catch (IOException e) {
			return -2;
		}
		return 1;
	}

	private static void le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}
}
