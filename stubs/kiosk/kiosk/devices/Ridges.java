package kiosk.devices;

/**
 * Stand-in for the fingerprint algorithms inside the sensor SDKs (com.IDWORLD, com.BRMicro): a template holds the
 * ridge direction of each 16x16 block of the image (from the gradients' structure tensor), the quality is the mean
 * coherence of the ridges, and two templates compare by how well their ridge directions agree.
 */
public final class Ridges {
	private static final int B = 16;

	private Ridges() {
	}

	/** Bytes of a template of a w x h image. */
	public static int size(int w, int h) {
		return 4 + (w / B) * (h / B);
	}

	/**
	 * Writes the template: 'R', 'T', blocks across, blocks down, then one byte per block, 0 where the block has no
	 * ridges, else 1 + its ridge direction in 0..252. Returns the image quality, 0..100.
	 */
	public static int template(byte[] img, int w, int h, byte[] out) {
		int bw = w / B, bh = h / B;
		double sum = 0;
		if (out.length < size(w, h) || img.length < w * h)
			return 0;
		out[0] = 'R';
		out[1] = 'T';
		out[2] = (byte) bw;
		out[3] = (byte) bh;
		for (int by = 0; by < bh; by++) {
			for (int bx = 0; bx < bw; bx++) {
				double gxx = 0, gyy = 0, gxy = 0;
				for (int y = by * B + 1; y < by * B + B - 1; y++) {
					for (int x = bx * B + 1; x < bx * B + B - 1; x++) {
						int gx = (img[y * w + x + 1] & 0xff) - (img[y * w + x - 1] & 0xff);
						int gy = (img[(y + 1) * w + x] & 0xff) - (img[(y - 1) * w + x] & 0xff);
						gxx += gx * gx;
						gyy += gy * gy;
						gxy += gx * gy;
					}
				}
				double den = gxx + gyy;
				double coh = den == 0 ? 0 : Math.hypot(gxx - gyy, 2 * gxy) / den;
				double ang = Math.atan2(2 * gxy, gxx - gyy) + Math.PI;
				out[4 + by * bw + bx] = (byte) (coh < 0.3 ? 0 : 1 + (int) (ang / (2 * Math.PI) * 252));
				sum += coh;
			}
		}
		return bw * bh == 0 ? 0 : (int) Math.round(100 * sum / (bw * bh));
	}

	/** Quality of a w x h image, 0..100. */
	public static int quality(byte[] img, int w, int h) {
		return template(img, w, h, new byte[size(w, h)]);
	}

	/** Agreement of two templates, 0..1: the mean cosine of their direction differences over blocks with ridges. */
	public static float compare(byte[] t1, byte[] t2) {
		if (t1 == null || t2 == null || t1.length < 4 || t2.length < 4 || t1[0] != 'R' || t1[1] != 'T'
				|| t2[0] != 'R' || t2[1] != 'T' || t1[2] != t2[2] || t1[3] != t2[3])
			return 0;
		int blocks = (t1[2] & 0xff) * (t1[3] & 0xff), n = 0;
		double sum = 0;
		for (int i = 4; i < 4 + blocks && i < t1.length && i < t2.length; i++) {
			int a = t1[i] & 0xff, b = t2[i] & 0xff;
			if (a == 0 && b == 0)
				continue;
			n++;
			if (a != 0 && b != 0)
				sum += Math.cos((a - b) * 2 * Math.PI / 252);
		}
		return n == 0 ? 0 : (float) Math.max(0, sum / n);
	}
}
