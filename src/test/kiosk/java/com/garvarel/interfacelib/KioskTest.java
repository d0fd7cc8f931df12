/*
 * Runs the kiosk API through ExampleActivity, whose fptype extra picks the fingerprint device
 * type. ID-card tests start a native module on /dev/ttyS3 that answers from a record built by
 * card, in a mode that can spoil its replies. Fingerprint tests plug a shadowed USB device and
 * press images drawn by finger. Other tests use the detection listing /mnt/usb-devices, the power
 * nodes under /sys/zhwpower, the user database and the SD card. tearDown stops the module, removes
 * the port, power nodes and listing, and clears the static sensor and finger, so every test begins
 * without them.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Parcelable;

import android_serialport_api.sample.IDCard;
import com.garvarel.interfacelib.example.ExampleActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import kiosk.devices.FingerSensor;
import kiosk.devices.SensorConnection;
import kiosk.devices.UsbFingerSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The kiosk library run from its example activity. The JVM runs in the private mount namespace of
 * stubs/kiosk/native/ns/bin/java: /dev/ttyS3, /sys/zhwpower and /mnt/sdcard are this run's own.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
	/**
	 * The running ID-card module, if any; only one runs at a time.
	 */
	private Process module;

	@After
	public void tearDown() throws Exception {
		if (module != null)
			module.destroy();
		// The sensor and the pressed finger are static, so they are cleared here or the next test
		// would inherit them.
		SensorConnection.sensor = null;
		FingerSensor.lift();
		new File("/dev/ttyS3").delete();
		for (File f : new File("/sys/zhwpower").listFiles())
			f.delete();
		new File("/mnt/usb-devices").delete();
	}

	private static ExampleActivity start(int fptype) {
		// fptype reaches the activity as an intent extra; the tests then read its api and fptype
		// fields.
		return Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("fptype", fptype)).setup().get();
	}

	/** Starts the ID-card module on /dev/ttyS3 holding the card record. */
	private void module(byte[] record, String mode) throws Exception {
		// A new module replaces the running one, so a test can switch records or modes partway
		// through.
		if (module != null)
			module.destroy();
		File rec = File.createTempFile("card", ".rec");
		Files.write(rec.toPath(), record);
		// The arguments are the port, the record file, a fixed 16-character string and the mode;
		// the program's folder comes from the kiosk.native system property.
		module = new ProcessBuilder(System.getProperty("kiosk.native") + "/idcard_module", "/dev/ttyS3",
				rec.getPath(), "0000000000123456", mode).start();
		// readLine blocks until the module prints its first line, a /dev/pts/ path, so the port
		// exists before the API opens it.
		assertTrue(new BufferedReader(new InputStreamReader(module.getInputStream())).readLine().startsWith("/dev/pts/"));
	}

	/** A card as stored: text fields in UTF-16LE at their places, then the 32x32 photo, then fingerprints. */
	private static byte[] card(int fingerprints) {
		// 256 bytes of text fields plus 1024 photo bytes make 1280, followed by 512 bytes per
		// fingerprint, so card(1) is 1792 bytes.
		byte[] r = new byte[1280 + 512 * fingerprints];
		String[] f = { "张三", "1", "01", "19900101", "北京市东城区示例路1号", "110101199001011234", "北京市公安局东城分局",
				"20200101", "20400101" };
		// Byte offsets of the fields. UTF-16LE takes two bytes per character, so the 18-digit
		// number fills 36 bytes from 122 and ends exactly where the next field starts, at 158.
		int[] at = { 0, 30, 32, 36, 52, 122, 158, 188, 204 };
		for (int i = 0; i < f.length; i++) {
			byte[] b = f[i].getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(b, 0, r, at[i], b.length);
		}
		// Photo bytes step by 8 across each 32-byte row: photo byte 33 is 8 and photo byte 63 is
		// 248.
		for (int i = 0; i < 1024; i++)
			r[256 + i] = (byte) (i % 32 * 8);
		// Each fingerprint byte is its index in the record cut to a byte: 1280 gives 0x00 and 1281
		// gives 0x01, the values idCardFrameFaults expects at fpdata[0] and fpdata[1].
		for (int i = 1280; i < r.length; i++)
			r[i] = (byte) i;
		return r;
	}

	/** A finger: a whorl around (cx, cy), or straight ridges when cx < 0; noise and shift make another capture. */
	private static byte[] finger(int cx, int cy, int shift, long seed) {
		// A 256 by 360 image with one byte per pixel, stored row by row.
		byte[] img = new byte[256 * 360];
		Random noise = new Random(seed);
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++) {
				// d is the distance from (cx, cy), which draws rings, or a weighted x+y sum, which
				// draws parallel ridges; shift moves either pattern sideways by that many pixels.
				double d = cx < 0 ? (x + shift) * 0.5 + y * 0.87 : Math.hypot(x + shift - cx, y - cy);
				// cos(d / 1.6) repeats about every 10 pixels, and 128 plus or minus 100 plus noise
				// in -10..10 stays within 18..238, stored as unsigned pixel values in signed
				// bytes.
				img[y * 256 + x] = (byte) (128 + 100 * Math.cos(d / 1.6) + noise.nextInt(21) - 10);
			}
		return img;
	}

	private static UsbDevice plug(int vendor, int product, boolean permission) {
		// One bulk IN endpoint (0x81) and one bulk OUT endpoint (0x02), each with 512-byte
		// packets, under one interface and one configuration.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface itf = new UsbInterface(0, 0, "fp", 8, 6, 80);
		itf.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration cfg = new UsbConfiguration(1, "fp", 0, 50);
		cfg.setInterfaces(new Parcelable[] { itf });
		UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "maker", "sensor", "1.0",
				new UsbConfiguration[] { cfg }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		// permission sets whether the shadowed UsbManager reports permission for this device.
		shadowOf(usb()).addOrUpdateUsbDevice(d, permission);
		return d;
	}

	private static UsbManager usb() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static String read(String path) throws Exception {
		// Power-node and listing files are read as ASCII text.
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
	}

	@Test
	public void idCardIsRead() throws Exception {
		module(card(0), "ok");
		// The card is read through the activity's api after init, find and select, in that order.
		ZAZ_api api = start(2).api;
		assertTrue(api.InitIDCardDevice(null));
		assertTrue(api.FindIDCard());
		assertTrue(api.SelectCard());
		IDCard c = api.readCard();
		assertEquals("张三", c.name);
		// The record stores the codes 1 and 01, and readCard must return their text values
		// instead.
		assertEquals("男", c.sex);
		assertEquals("汉", c.nation);
		assertEquals("北京市东城区示例路1号", c.address);
		assertEquals("110101199001011234", c.idcardno);
		assertEquals("20400101", c.userlifeend);
		assertFalse(c.fpflag);
		// decodeResult 1 and a 32-pixel-wide photo show that the 1024 photo bytes were decoded.
		assertEquals(1, c.decodeResult);
		assertEquals(32, api.getPhotoBmp().getWidth());
		// ReadCard and Read_SFZ_PHYIDNumber read the same card again after readCard.
		assertEquals("110101199001011234", api.ReadCard().idcardno);
		assertEquals("01813398", api.Read_SFZ_PHYIDNumber());
	}

	@Test
	public void idCardModuleVersionPhysicalIdAndBaseInformation() throws Exception {
		module(card(0), "ok");
		ZAZ_api api = start(2).api;
		api.InitIDCardDevice(null);
		// The version string and the physical id both come from the module, not from the record.
		assertEquals("03.02-0020230415-0000000001-0000012345", api.Softmodulenumber());
		assertEquals("01813398", api.Read_ICSFZ_PHYIDNumber());
		assertTrue(api.lowreadmode());
		byte[] base = new byte[8];
		assertEquals(1, api.getIDbaseshenzhen(base));
		// The base information is the first 8 bytes of the record as stored.
		assertArrayEquals(Arrays.copyOf(card(0), 8), base);
		// With an empty record the physical id is null and the base read gives -1.
		module(new byte[0], "ok");
		api.InitIDCardDevice(null);
		assertNull("no card", api.Read_ICSFZ_PHYIDNumber());
		assertEquals("no card", -1, api.getIDbaseshenzhen(base));
	}

	@Test
	public void idCardFrameFaults() throws Exception {
		ZAZ_api api = start(2).api;
		api.InitIDCardDevice(null);
		// Nothing listens on the port yet, so no card can be found.
		assertFalse("no module on the port", api.FindIDCard());
		module(card(1), "ok");
		api.InitIDCardDevice(null);
		IDCard c = api.readCard();
		assertTrue(c.fpflag);
		// Index 600 lies beyond the 512 fingerprint bytes of card(1), so it must be zero.
		assertEquals(0x00, c.fpdata[0]);
		assertEquals(0x01, c.fpdata[1]);
		assertEquals(0, c.fpdata[600]);
		// A 1000-byte record matches neither 1280 nor 1792 bytes: the card is found, but readCard
		// returns null.
		module(new byte[1000], "ok");
		api.InitIDCardDevice(null);
		assertTrue(api.FindIDCard());
		assertNull("a reply of another length", api.readCard());
		module(new byte[0], "ok");
		api.InitIDCardDevice(null);
		assertFalse("no card", api.FindIDCard());
		assertNull(api.ReadCard());
		assertNull(api.Read_SFZ_PHYIDNumber());
		// Each mode spoils the module's replies in its own way, and selecting and reading must
		// both fail rather than return a card.
		for (String mode : new String[] { "garbage", "badsum", "silent" }) {
			module(card(0), mode);
			api.InitIDCardDevice(null);
			assertFalse(mode, api.SelectCard());
			assertNull(mode, api.readCard());
		}
	}

	@Test
	public void fingerprintUsbSensor() throws Exception {
		// The static sensor is set before the activity starts, so the API works through the USB
		// sensor.
		SensorConnection.sensor = new UsbFingerSensor();
		// Plugged without permission, and the broadcast below carries no granted flag, so capture
		// stays refused.
		UsbDevice d = plug(UsbFingerSensor.VENDOR_ID, UsbFingerSensor.PRODUCT_ID, false);
		ExampleActivity a = start(1);
		ZAZ_api api = a.api;
		byte[] img = new byte[256 * 360];
		int[] w = new int[1], h = new int[1];
		assertTrue(api.Init_Fp());
		a.sendBroadcast(new Intent("com.aspl_gz.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
		// -1 because capture never began after the denied request.
		assertEquals("permission denied, not begun", -1, api.UpFpimage(img, w, h));
		// Init_Fp asks again, and this time the broadcast grants permission.
		assertTrue(api.Init_Fp());
		// the user grants the permission asked for
		a.sendBroadcast(new Intent("com.aspl_gz.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
				.putExtra(UsbManager.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
		byte[] one = finger(128, 180, 0, 1);
		FingerSensor.press(one, 256, 360);
		assertEquals(1, api.UpFpimage(img, w, h));
		// The captured image must equal the pressed one byte for byte.
		assertArrayEquals(one, img);
		Bitmap[] bmp = new Bitmap[1];
		api.showimg(img, w, h, bmp);
		assertEquals(360, bmp[0].getHeight());
		int[] score = new int[1];
		// The same whorl shifted by two pixels with other noise matches, while straight ridges do
		// not.
		assertEquals(1, api.ImgMatch(img, finger(128, 180, 2, 2), score));
		assertEquals(0, api.ImgMatch(img, finger(-1, 0, 0, 3), score));
		assertEquals("MB-10000", api.ZAZ_Version());
		assertTrue(api.UnInit_Fp());
		// After UnInit_Fp a press yields no capture.
		FingerSensor.press(new byte[256 * 360], 256, 360);
		assertEquals("not begun", -1, api.UpFpimage(img, w, h));
	}

	@Test
	public void fingerprintUsbSensorGivesTheMatchScore() throws Exception {
		SensorConnection.sensor = new UsbFingerSensor();
		plug(UsbFingerSensor.VENDOR_ID, UsbFingerSensor.PRODUCT_ID, true);
		ZAZ_api api = start(1).api;
		assertTrue(api.Init_Fp());
		int[] score = new int[1];
		// matched and score are checked after UnInit_Fp, so ImgMatch must already have set both.
		int matched = api.ImgMatch(finger(128, 180, 0, 1), finger(128, 180, 2, 2), score);
		assertTrue(api.UnInit_Fp());
		assertEquals(1, matched);
		assertTrue("score " + score[0], score[0] >= 60);
	}

	@Test
	public void fingerprintBrMicroModule() throws Exception {
		// Types 3 and 5 share the device ids 0x0483:0x5720 but capture 360 and 288 rows
		// respectively.
		for (int type : new int[] { 3, 5 }) {
			plug(0x0483, 0x5720, true);
			ZAZ_api api = start(type).api;
			int h = type == 3 ? 360 : 288;
			assertTrue(api.Init_Fp());
			api.EmptyFp();
			assertFalse(api.IsFingerPress());
			byte[] img = new byte[256 * 360];
			int[] w = new int[1], hh = new int[1];
			// Capture gives 0 with no finger pressed and 1 once one is.
			assertEquals(0, api.UpFpimage(img, w, hh));
			FingerSensor.press(finger(128, 180, 0, 1), 256, 360);
			assertTrue(api.IsFingerPress());
			assertEquals(1, api.UpFpimage(img, w, hh));
			assertEquals(h, hh[0]);
			Bitmap[] bmp = new Bitmap[1];
			api.showimg(img, w, hh, bmp);
			assertEquals(h, bmp[0].getHeight());
			assertEquals(100, api.ImageQuality(img, w, hh));
			// Templates take 512 bytes for these types.
			byte[] t1 = new byte[512], t2 = new byte[512], t3 = new byte[512];
			assertEquals(1, api.CreateTemplate(img, 256, h, t1));
			assertEquals(1, api.CreateTemplate(finger(128, 180, 2, 2), 256, h, t2));
			assertEquals(1, api.CreateTemplate(finger(-1, 0, 0, 3), 256, h, t3));
			int[] level = new int[1];
			// The same finger scores 100 and a different pattern scores 0.
			assertEquals(100, api.Match(t1, t2, level));
			assertEquals(0, api.Match(t1, t3, level));
			int[] place = { 7 }, count = new int[1];
			// t1 and t2 are stored at place 7, while templates of two different fingers are
			// refused with -9.
			assertEquals(1, api.SaveFP(t1, t2, new int[1], count, place));
			assertEquals("templates of two fingers", -9, api.SaveFP(t1, t3, new int[1], count, new int[] { 8 }));
			int[] id = new int[1], score = new int[1];
			// Search finds t2 at place 7; DelFp(7) succeeds once and then returns 0, and after it
			// the search finds nothing.
			assertEquals(1, api.Search(t2, null, null, id, score));
			assertEquals(7, id[0]);
			assertEquals(0, api.Search(t3, null, null, id, score));
			assertEquals(1, api.DelFp(7));
			assertEquals(0, api.DelFp(7));
			assertEquals(0, api.Search(t2, null, null, id, score));
			assertEquals(1, api.EmptyFp());
			assertTrue(api.ReadParameters().startsWith("指纹库大小:1000\r\n产品型号:"));
			assertEquals("MB-1000", api.ZAZ_Version());
			assertTrue(api.UnInit_Fp());
			// After UnInit_Fp, DelFp gives -9.
			assertEquals(-9, api.DelFp(1));
			// The finger is lifted so that the next type starts with none pressed.
			FingerSensor.lift();
		}
	}

	@Test
	public void fingerprintIdWorldReader() throws Exception {
		for (int type : new int[] { 4, 6, 7 }) {
			ZAZ_api api = start(type).api;
			// No reader is found before the device is plugged.
			assertFalse("no reader attached", api.Init_Fp());
			UsbDevice d = plug(0x0483, 0x5720, true);
			assertTrue(api.Init_Fp());
			byte[] img = new byte[256 * 360];
			int[] w = new int[1], h = new int[1];
			assertEquals("no finger", 0, api.UpFpimage(img, w, h));
			FingerSensor.press(finger(128, 180, 0, 1), 256, 360);
			assertEquals(1, api.UpFpimage(img, w, h));
			Bitmap[] bmp = new Bitmap[1];
			api.showimg(img, w, h, bmp);
			assertEquals(256, bmp[0].getWidth());
			assertTrue(api.ImageQuality(img, w, h) > 90);
			// Templates take 1024 bytes for these types.
			byte[] t1 = new byte[1024], t2 = new byte[1024], t3 = new byte[1024];
			assertEquals(1, api.CreateTemplate(img, 256, 360, t1));
			assertEquals(1, api.CreateTemplate(finger(128, 180, 2, 2), 256, 360, t2));
			assertEquals(1, api.CreateTemplate(finger(-1, 0, 0, 3), 256, 360, t3));
			// Here Match returns a score: above 80 for the same finger, below 30 for the other
			// pattern, with a null level array.
			assertTrue(api.Match(t1, t2, null) > 80);
			assertTrue(api.Match(t1, t3, null) < 30);
			int[] score = new int[1];
			// ImgMatch compares the image with a template here, where fingerprintUsbSensor passed
			// two images.
			assertEquals(1, api.ImgMatch(img, t2, score));
			assertEquals(0, api.ImgMatch(img, t3, score));
			// For these types SaveFP and Search return -127, and DelFp and EmptyFp return 0.
			assertEquals(-127, api.SaveFP(t1, t2, null, null, null));
			assertEquals(-127, api.Search(t1, null, null, new int[1], new int[1]));
			assertEquals(0, api.DelFp(1));
			assertEquals(0, api.EmptyFp());
			assertFalse(api.IsFingerPress());
			assertTrue(api.ReadParameters().contains("LD8800"));
			assertEquals("ID-SF", api.ZAZ_Version());
			assertTrue(api.UnInit_Fp());
			FingerSensor.lift();
			// Removing the device lets the next type start with no reader, as its first Init_Fp
			// expects.
			shadowOf(usb()).removeUsbDevice(d);
		}
	}

	@Test
	public void fingerprintTypeDetection() throws Exception {
		// The finger power node starts at 0, and each detection run must set it to 1.
		Files.write(Paths.get("/sys/zhwpower/zhw_power_finger"), "0".getBytes());
		// The first two lines carry the same ID 0483:5720, so the type comes from the rest of the
		// line: 3 for the first, 4 for the second, and 0 when only the root hub is listed.
		String[] lines = { "Bus 001 Device 003: ID 0483:5720 BR Micro fingerprint module",
				"Bus 001 Device 003: ID 0483:5720 STMicroelectronics fingerprint reader", "Bus 001 Device 001: ID 1d6b:0002 Linux root hub" };
		int[] types = { 3, 4, 0 };
		for (int i = 0; i < lines.length; i++) {
			Files.write(Paths.get("/mnt/usb-devices"), (lines[i] + "\n").getBytes());
			ExampleActivity a = start(0);
			assertEquals(types[i], a.fptype[0]);
			assertEquals("1", read("/sys/zhwpower/zhw_power_finger"));
		}
		// Type 2 has no fingerprint device: Init_Fp fails, capture gives 0, and ImageQuality
		// returns 100 even with null arguments.
		ZAZ_api api = start(2).api;
		assertFalse(api.Init_Fp());
		assertEquals(0, api.UpFpimage(new byte[10], new int[1], new int[1]));
		assertEquals(100, api.ImageQuality(null, null, null));
		assertEquals("ID-10000", api.ZAZ_Version());
		// Type 0, as detected from the root-hub listing, gives empty parameters.
		api = start(0).api;
		assertFalse(api.Init_Fp());
		assertEquals("", api.ReadParameters());
	}

	@Test
	public void fingerprintTypeDetectedAfterTheRootHubLine() throws Exception {
		Files.write(Paths.get("/sys/zhwpower/zhw_power_finger"), "0".getBytes());
		// The root hub line comes first, so detection must read past it to the second line.
		Files.write(Paths.get("/mnt/usb-devices"), ("Bus 001 Device 001: ID 1d6b:0002 Linux root hub\n"
				+ "Bus 001 Device 003: ID 0483:5720 BR Micro fingerprint module\n").getBytes());
		assertEquals(3, start(0).fptype[0]);
	}

	@Test
	public void callsWithoutTheCardReaderOrAFingerprintDevice() throws Exception {
		// Built directly from a plain Activity rather than ExampleActivity, with type 2 and no
		// module on the port.
		ZAZ_api api = new ZAZ_api(Robolectric.buildActivity(Activity.class).setup().get(), new int[1], 2);
		assertFalse(api.InitIDCardDevice(null));
		assertNull(api.Read_SFZ_PHYIDNumber());
		assertNull(api.Read_ICSFZ_PHYIDNumber());
		assertEquals("", api.ZAZ_Version());
	}

	@Test
	public void users() throws Exception {
		ZAZ_api api = start(4).api;
		// The first add returns 1, and adding the same id again returns 0.
		assertEquals(1, api.DB_Add_user("李四", "女", "回", "19850505", "上海市", "310101198505051234", "上海市公安局", "20100101",
				"20300101", "有", "lisi.jpg"));
		assertEquals(0, api.DB_Add_user("李四", "女", "回", "19850505", "上海市", "310101198505051234", "", "", "", "", ""));
		assertTrue(api.DB_Find_User("310101198505051234"));
		IDCard c = new IDCard();
		c.idcardno = "310101198505051234";
		// DB_Get_User fills the passed IDCard, found by its idcardno.
		api.DB_Get_User(c);
		assertEquals("李四", c.name);
		assertEquals("20300101", c.userlifeend);
		assertTrue(api.DB_Dll_User("310101198505051234"));
		assertFalse(api.DB_Find_User("310101198505051234"));
		// This user is added only so that delete-all has something to remove.
		api.DB_Add_user("王五", "男", "汉", "", "", "1", "", "", "", "", "");
		assertTrue(api.DB_DLLALL_User());
		assertFalse(api.DB_Find_User("1"));
		// External storage is reported mounted before the photo is saved under /sdcard/ZAZDB/img.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap[] bmp = new Bitmap[1];
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The bitmap comes from the intent's data extra and is handed back in bmp[0].
		api.Savephoto("u1.jpg", new Intent().putExtra("data", photo), bmp);
		assertEquals(photo, bmp[0]);
		assertTrue(new File("/sdcard/ZAZDB/img/u1.jpg").length() > 0);
		assertEquals("types 3 and 5 have no database", 0, start(3).api.DB_Add_user("", "", "", "", "", "2", "", "", "", "", ""));
	}

	@Test
	public void powerNodes() throws Exception {
		String[] nodes = { "zhw_power_card", "zhw_power_finger", "zhw_uart_contl", "zhw_hubrest" };
		ZAZ_api api = start(2).api;
		// Before the nodes exist the call returns 0.
		assertEquals("missing hub node", 0, api.hubrest_on());
		for (String n : nodes)
			Files.write(Paths.get("/sys/zhwpower", n), "x".getBytes());
		// The on and off arrays follow the order of nodes, so on[i] and off[i] belong to nodes[i].
		int[] on = { api.card_power_on(), api.finger_power_on(), api.usart_power_on(), api.hubrest_on() };
		for (int i = 0; i < nodes.length; i++) {
			assertEquals(1, on[i]);
			assertEquals("1", read("/sys/zhwpower/" + nodes[i]));
		}
		int[] off = { api.card_power_off(), api.finger_power_off(), api.usart_power_off(), api.hubrest_off() };
		for (int i = 0; i < nodes.length; i++) {
			assertEquals(1, off[i]);
			assertEquals("0", read("/sys/zhwpower/" + nodes[i]));
		}
	}

	@Test
	public void versionsAndSetup() throws Exception {
		ZAZ_api api = start(5).api;
		assertEquals("Version 7.7(2015.05.13)", api.LIB_Version());
		assertEquals("MB-1000", api.ZAZ_Version());
		// Type 5 reports the SD path with a trailing slash, and setup creates wltlib and ZAZDB
		// under it.
		assertEquals("/mnt/sdcard/", api.getSDPath());
		assertTrue(new File("/mnt/sdcard/wltlib").isDirectory());
		assertTrue(new File("/mnt/sdcard/ZAZDB").isDirectory());
	}
}
