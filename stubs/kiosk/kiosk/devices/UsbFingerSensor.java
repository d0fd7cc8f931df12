package kiosk.devices;

/**
 * Stand-in for the USB fingerprint sensor 0x2009:0x7638 behind com.example.idfpr, as its bulk endpoints see it:
 * 31-byte "USBC" command blocks carrying the vendor command 0xEF and an operation byte, an optional data phase,
 * then a 13-byte "USBS" status. Operations (the ones the libIDFpr stand-in sends): 0x01 read the window size (4 bytes,
 * width and height little-endian), 0x02 read an image (width x height bytes of FingerSensor), 0x03 write the light
 * state (1 byte).
 */
public final class UsbFingerSensor {
	public static final int VENDOR_ID = 0x2009;
	public static final int PRODUCT_ID = 0x7638;
	public static final int WIDTH = 256;
	public static final int HEIGHT = 360;

	private byte[] pending = new byte[0];
	private int pendingAt;
	private int dataIn;
	private int light;

	/** A transfer from the host to the OUT endpoint; returns the bytes taken. */
	public synchronized int out(byte[] data, int length) {
		if (dataIn > 0) {
			light = data[0];
			dataIn = 0;
			queue(status(new byte[8]));
			return length;
		}
		if (length != 31 || data[0] != 'U' || data[1] != 'S' || data[2] != 'B' || data[3] != 'C' || data[15] != (byte) 0xEF)
			return -1;
		byte[] tag = new byte[] { data[4], data[5], data[6], data[7] };
		byte[] answer;
		switch (data[16]) {
		case 0x01:
			answer = new byte[] { (byte) WIDTH, (byte) (WIDTH >> 8), (byte) HEIGHT, (byte) (HEIGHT >> 8) };
			break;
		case 0x02:
			answer = FingerSensor.capture(WIDTH, HEIGHT);
			break;
		case 0x03:
			dataIn = 1;
			return length;
		default:
			return -1;
		}
		byte[] st = status(tag);
		byte[] all = new byte[answer.length + st.length];
		System.arraycopy(answer, 0, all, 0, answer.length);
		System.arraycopy(st, 0, all, answer.length, st.length);
		queue(all);
		return length;
	}

	/** A transfer from the IN endpoint to the host; returns the bytes given, -1 when the sensor has nothing to send. */
	public synchronized int in(byte[] buf, int length) {
		int n = Math.min(length, pending.length - pendingAt);
		if (n <= 0)
			return -1;
		System.arraycopy(pending, pendingAt, buf, 0, n);
		pendingAt += n;
		return n;
	}

	private void queue(byte[] b) {
		pending = b;
		pendingAt = 0;
	}

	private static byte[] status(byte[] tag) {
		byte[] st = new byte[13];
		st[0] = 'U';
		st[1] = 'S';
		st[2] = 'B';
		st[3] = 'S';
		System.arraycopy(tag, 0, st, 4, 4);
		return st;
	}
}
