/*
 * Drives a card-reader module over a serial device. openPort, reached through InitIDCardDevice or
 * autoOpenPort, opens the device with the native open and wraps its single descriptor in the input
 * and output streams that every command method shares. Each command method builds a request frame
 * and passes it to one of three packet readers: readSyncPacket, readShortPacket or readTlvPacket.
 * The reader drops leftover input, writes the request and polls for a reply framed by its
 * protocol; the method then checks status bytes at fixed offsets and decodes fields. ReadCard
 * chains the module check, the authentication check and readIdCardData, which also renders the
 * photo into photoBmp for getPhotoBmp. The port must be opened first; before that the streams are
 * null and every reader returns null through its catch block.
 */
package android_serialport_api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SerialPort<ReadThread> {
	private static final String TAG = "SerialPort";
	/**
	 * Bitmap decoded by the most recent readIdCardData that reached the photo step; set to null
	 * when the photo file cannot be opened, and handed out by getPhotoBmp.
	 */
	private Bitmap photoBmp = null;

	/**
	 * Descriptor returned by the native open; both streams wrap it, so requests and replies go
	 * through the same device, and all three stay null until openPort succeeds.
	 */
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort() {
		
	}
	/**
	 * When the process cannot read or write the device, this runs su, writes a chmod 666 command
	 * followed by exit to its stdin, and waits for it. Success needs exit status 0 and read and
	 * write access afterwards; anything else, including an exception from exec, becomes a
	 * SecurityException.
	 */
	private void openPort(File device, int baudrate, int flags)
			throws SecurityException, IOException {
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				su = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				if (su.waitFor() != 0 || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				throw new SecurityException();
			}
		}

		// the port is always opened with 115200 baud
		mFd = open(device.getAbsolutePath(), 115200, 0);
		// A null descriptor from the native side means the device could not be opened, so no
		// streams are created and the fields keep their previous values.
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	private static String getSDPath() {
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		boolean sd_card_exist = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()); // 判断sd卡是否存在
		return "/mnt/sdcard/";
	}

	/**
	 * Picks the tty from the first line of a sysfs file: "0" to "4" map to /dev/ttyS0 to
	 * /dev/ttyS4, and any other text (for example "7") falls back to /dev/ttyS0. Returns null when
	 * the file is absent or reading it throws IOException, so callers supply their own default.
	 */
	private String getDevicePath() {
		try {
			getSDPath();
			File file = new File("/sys/zhwpower/zhw_id");
			if (!file.exists()) {
				return null;
			}
			BufferedReader br = new BufferedReader(new FileReader(file));
			String readline = br.readLine();
			br.close();
			if (readline.equals("0")) {
				return "/dev/ttyS0";
			} else if (readline.equals("1")) {
				return "/dev/ttyS1";
			} else if (readline.equals("2")) {
				return "/dev/ttyS2";
			} else if (readline.equals("3")) {
				return "/dev/ttyS3";
			} else if (readline.equals("4")) {
				return "/dev/ttyS4";
			} else {
				return "/dev/ttyS0";
			}

		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Opens the port that getDevicePath reports, or /dev/ttyS0 when it reports none; open failures
	 * are swallowed, so success can only be seen from the streams being non-null.
	 */
	private void autoOpenPort() {

		String portaddr = getDevicePath();
		if (portaddr == null)
			portaddr = "/dev/ttyS0";

		try {
			openPort(new File(portaddr), 115200, 0);
		} catch (SecurityException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Same as autoOpenPort except that the fallback device is /dev/ttyS3.
	 */
	public final boolean InitIDCardDevice(Object mainActivity) {
		String devicepath = getDevicePath();
		if (devicepath == null) {
			devicepath = "/dev/ttyS3";
		}
		Log.e("InitIDCardDevice", "    " + devicepath);

		// 打开串口
		try {
			this.openPort(new File(devicepath), 115200, 0);
		} catch (SecurityException e) {

		} catch (IOException e) {

		}

		// Returns true whether or not the port opened; a failed open shows up later as null
		// replies from the command methods.
		return true;
	}

	public native void close();

	/**
	 * Static native call backed by the serial_port library loaded in the static block; it receives
	 * the absolute device path and returns a descriptor or null.
	 */
	private static native FileDescriptor open(String path, int baudrate,
			int flags);


	/**
	 * 串口身份证模块接口
	 */

	public final boolean checkModuleStatus() {
		/**
		 * AA AA AA 96 69 00 03 20 01 22 检测身份证模块工作状态
		 */
		int procnumber = 2;
		// Request frame: five header bytes, a two-byte length 00 03 (three more bytes follow,
		// matching readSyncPacket's 7 + length = 10), two command bytes and a final byte chosen so
		// that the XOR from index 5 is zero: 00^03^20^01^22 = 00.
		byte[] headSeq = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69 };
		byte[] inData = null;
		byte[] data = new byte[headSeq.length + 5];
		System.arraycopy(headSeq, 0, data, 0, headSeq.length);
		data[headSeq.length] = 0x00;
		data[headSeq.length + 1] = 0x03;
		data[headSeq.length + 2] = 0x20;  //判断卡读卡模块是否正常工作指令码
		data[headSeq.length + 3] = 0x01;
		data[headSeq.length + 4] = 0x22;
		int[] datalen = new int[2];
		// Reply budget in milliseconds; readSyncPacket uses it for the whole exchange, header and
		// body together.
		long r = 2000;
		inData = readSyncPacket(data, datalen, r);
		if (inData != null) {
			byte[] inData2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, inData2, 0, inData2.length);
		}
		// A null reply yields false. Otherwise bytes 7 and 8 must be zero, byte 9 must be 0x9F and
		// byte 14 must be 0x97. For a 15-byte reply the length field is 00 08, and 08^9F = 97, so
		// byte 14 is the checksum byte that readSyncPacket has already checked.
		if (inData == null) {
			procnumber = 1;
		} else if (inData[7] == 0x00 && inData[8] == 0x00 && inData[9] == (byte) 0x9F && //返回字为9f ,
				inData[10] == (byte) 0x00 && inData[11] == 0x00
				&& inData[12] == 0x00 && inData[13] == 0x00
				&& inData[14] == (byte) 0x97) {
			procnumber = 0;
		} else {
			procnumber = 2;
		}

		if (procnumber == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Same exchange as checkModuleStatus with a different command; returns true only for the exact
	 * expected reply.
	 */
	public final boolean checkAuthStatus() {
		/**
		 * AA AA AA 96 69 00 03 20 02 21 检测身份证认证状态
		 */
		int procnumber = 2;

		byte[] headSeq = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69 };
		byte[] inData = null;
		byte[] data = new byte[headSeq.length + 5];
		System.arraycopy(headSeq, 0, data, 0, headSeq.length);

		data[headSeq.length] = 0x00;
		data[headSeq.length + 1] = 0x03;
		data[headSeq.length + 2] = 0x20;  //状态服信息
		data[headSeq.length + 3] = 0x02;
		data[headSeq.length + 4] = 0x21;

		int[] datalen = new int[2];
		long r = 2000;
		inData = readSyncPacket(data, datalen, r);
		if (inData != null) {
			byte[] inData2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, inData2, 0, inData2.length);
		}

		// The expected reply holds status 00 00 90, eight zero bytes, and 0x9C at index 18. In a
		// 19-byte reply the length is 00 0C, and 0C^90 = 9C, so the last byte again closes the XOR
		// checksum.
		if (inData == null) {
			procnumber = 1;
		} else if
		(
			inData[7] == 0x00 && inData[8]== 0x00 && inData[9]== (byte)0x90  //读卡状态返回90设备工作正常
			&& inData[10]== 0x00 && inData[11]== 0x00 && inData[12]== 0x00 && inData[13]== 0x00
			&& inData[14]== 0x00 && inData[15]== 0x00
			&& inData[16]== 0x00 && inData[17]== 0x00
			&& inData[18]== (byte)0x9C
		)
		{
			procnumber = 0;
		} else {
			procnumber = 2;
		}

		if (procnumber == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Sends the read command, checks the status bytes and then chooses a layout from the total
	 * reply length. It decodes text fields, the photo block and optional fingerprint data into an
	 * IDCard, and attempts photo rendering. It returns the card only when the status matched and
	 * the length was one of the accepted sizes; otherwise it returns null.
	 */
	public final IDCard readIdCardData() {
        /**
         * AA AA AA 96 69 00 03 30 10 23  读取身份证信息+指纹
         */

        int procnumber = 2;

        byte[] headSeq = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};
        byte[] inData = null;
        int datalen = 0;
        byte[] data = new byte[headSeq.length + 5];
        System.arraycopy(headSeq, 0, data, 0, headSeq.length);
        data[headSeq.length] = 0x00;
        data[headSeq.length + 1] = 0x03;
        data[headSeq.length + 2] = 0x30;//读取身份证其它基本信息
        data[headSeq.length + 3] = 0x10;
        data[headSeq.length + 4] = 0x23;
        int[] len = new int[2];
        // Longer budget than the status commands, because the reply can be more than 2300 bytes.
        long r = 2500;

        inData = readSyncPacket(data, len, r);
        IDCard dataBean = new IDCard();
        dataBean.fpflag = false;
        if (inData != null) {
            byte[] inData1 = new byte[len[0]];
            System.arraycopy(inData, 0, inData1, 0, inData1.length);
            // datalen is the framed packet length (7 + length field) reported by readSyncPacket;
            // for a 1297-byte reply the length field is 05 0A, and 5*256 + 10 = 1290.
            datalen = inData1.length;
            if (datalen > 1024) {
                Log.e("getdata", "身份证数据长度:" + datalen);
            }
        }

        if (inData == null) {
            procnumber = 1;
        } else if (inData[7] == 0x00 && inData[8] == 0x00 && inData[9] == (byte) 0x90 //读身份证回复 90解读正常
                && inData[10] == (byte) 0x01 && inData[11] == 0x00
                && inData[12] == (byte) 0x04 && inData[13] == 0x00)
        {
            procnumber = 0;
        } else {
            procnumber = 2;
        }

        int fpflage = 0;
        // Multiplies byte 14 by 256, so 0x02 gives 512 and 0x04 gives 1024; it is only read for
        // replies longer than 1299 bytes, and it only affects logging.
        if (datalen > 1299) {
            byte fplens = inData[14];
            int curZStrLen = ((fplens & 0xff) << 4) << 4;
            fpflage = curZStrLen;
        }

        int infoflage = 0;
        // Accepted sizes: 1297 is 1296 bytes of header, text and photo plus one checksum byte;
        // 1809 = 1297 + 512 adds one fingerprint block and 2321 = 1297 + 1024 adds two. Any other
        // size sets procnumber to 3, so the method returns null even after a matching status.
        if (datalen == 1297)
        {
            infoflage = 1;  //文字信息+图片信息
            Log.e("getdata", "文字信息+图片信息");
        } else if (datalen == 1297) {
            infoflage = 2;
            if (fpflage != 0)
                Log.e("fplen", "无指纹");

            Log.e("getdata", "文字信息+图片信息+无指纹信息");
        } else if (datalen == 1809) {
            infoflage = 3;  //文字信息+图片信息+指纹1
            if (fpflage == 512)
                Log.e("fplen", "1枚指纹");

            Log.e("getdata", "文字信息+图片信息+指纹1");
        } else if (datalen == 2321) {
            infoflage = 4;  //文字信息+图片信息+指纹1+指纹2
            if (fpflage == 1024)
                Log.e("fplen", "2枚指纹");

            Log.e("getdata", "文字信息+图片信息+指纹1+指纹2");
        } else {
            infoflage = 0;
            procnumber = 3;
        }

        if (infoflage > 0) {
            // Text fields are UTF-16LE at fixed offsets after off = 14: name 16–45, sex 46–47,
            // nation 48–51, birthday 52–67, address 68–137, ID number 138–173, issuer 174–203,
            // validity dates 204–219 and 220–235, and an unparsed block 236–271.
            int off = 14;
            dataBean = new IDCard();
            byte[] name = new byte[30];
            System.arraycopy(inData, off + 2, name, 0, name.length);//姓名
            dataBean.name = decodeUtf16Le(name);

            byte[] sex = new byte[2];
            System.arraycopy(inData, off + 32, sex, 0, sex.length);//性别
            dataBean.sex = decodeUtf16Le(sex);

            // A sex field that decodes to "1" (bytes 31 00) becomes 男; every other value,
            // including an empty string, becomes 女.
            if (dataBean.sex.equalsIgnoreCase("1"))
                dataBean.sex = "男";
            else
                dataBean.sex = "女";

            byte[] nation = new byte[4];
            System.arraycopy(inData, off + 34, nation, 0, nation.length);//民族代码
            dataBean.nation = dataBean.getNationName(decodeUtf16Le(nation));

            byte[] birthday = new byte[16];
            System.arraycopy(inData, off + 38, birthday, 0, birthday.length);//出生
            dataBean.birthday = decodeUtf16Le(birthday);

            byte[] addr = new byte[70];
            System.arraycopy(inData, off + 54, addr, 0, addr.length);//住址
            dataBean.address = decodeUtf16Le(addr);

            byte[] ID = new byte[36];
            System.arraycopy(inData, off + 124, ID, 0, ID.length);//公民身份号码
            dataBean.idcardno = decodeUtf16Le(ID);

            byte[] depart = new byte[30];
            System.arraycopy(inData, off + 160, depart, 0, depart.length);
            dataBean.grantdept = decodeUtf16Le(depart);

            byte[] effDate = new byte[16];
            System.arraycopy(inData, off + 190, effDate, 0, effDate.length);
            dataBean.userlifebegin = decodeUtf16Le(effDate);

            byte[] expDate = new byte[16];
            System.arraycopy(inData, off + 206, expDate, 0, expDate.length);
            dataBean.userlifeend = decodeUtf16Le(expDate);

            byte[] nouse = new byte[36];
            System.arraycopy(inData, off + 222, nouse, 0, nouse.length);
            logHexBytes("nouse", nouse);

            // The 1024-byte photo block spans 272–1295, ending right before offset 1296, where
            // fingerprint data starts.
            byte[] wlt = new byte[1024];
            System.arraycopy(inData, off + 258, wlt, 0, wlt.length);
            dataBean.wlt = wlt;

            // The old photo file is removed before rendering, so that a bitmap left over from an
            // earlier card is not shown if rendering fails this time.
            String photoPath = "/mnt/sdcard/wltlib/zp.bmp";
            File file = new File(photoPath);
            if (file.exists() && file.isFile())
                file.delete();

            int ret2 = -1;
            try {
                // The packet below is only built when this call returns 0; any exception from the
                // SDK is logged and reading continues with the bitmap step.
                ret2 = IDCReaderSDK.e(); //IDCReaderSDK 初始化
                if (ret2 == 0) {
                    // A 1384-byte buffer: a 14-byte header copied from pack_head, and the photo
                    // block copied in at offset 270.
                    byte[] packateData = new byte[1384];
                    byte[] pack_head = new byte[14];
                    pack_head[0] = (byte) 0xAA;
                    pack_head[1] = (byte) 0xAA;
                    pack_head[2] = (byte) 0xAA;
                    pack_head[3] = (byte) 0x96;
                    pack_head[4] = (byte) 0x69;
                    pack_head[5] = 5;
                    pack_head[6] = 8;
                    pack_head[9] = (byte) 0x90;
                    pack_head[10] = 1;
                    pack_head[12] = 4;
                    byte[] directory = new byte[12];
                    directory[0] = 5;
                    directory[1] = 0;
                    directory[2] = 1;
                    directory[3] = 0;
                    directory[4] = 91;
                    directory[5] = 3;
                    directory[6] = 51;
                    directory[7] = 1;
                    directory[8] = 90;
                    directory[9] = (byte) 179;
                    directory[10] = 30;
                    directory[11] = 0;
                    for (int a = 0; a < 14; a++)
                        packateData[a] = pack_head[a];

                    System.arraycopy(dataBean.wlt, 0, packateData, 270, dataBean.wlt.length);
                    int ret = IDCReaderSDK.a(packateData, directory);

                    Log.e("IDCReaderSDK", "===unpack=======    " + ret);
                    if (ret != 1) {
                        Log.e("Readflage", "===->1   6" + ret2);
                    }
                } else {
                    Log.e("IDCReaderSDK", "Init 初始化失败");
                }
            } catch (Exception e) { // 初始化失败
                Log.e("IDCReaderSDK", " 异常 ");
            }
            try {
                // getSDPath() + "/wltlib/zp.bmp" resolves to the same file deleted above (with a
                // doubled slash). If that file cannot be opened, photoBmp becomes null and
                // decodeResult becomes 0; otherwise decodeResult is 1 when decoding produced a
                // bitmap.
                FileInputStream sbs = new FileInputStream(getSDPath() + "/wltlib/zp.bmp");
                photoBmp = BitmapFactory.decodeStream(sbs);
                sbs.close();
            } catch (IOException e) {
                photoBmp = null;
            }
            if (photoBmp == null)
                dataBean.decodeResult = 0;
            else
                dataBean.decodeResult = 1;
        }
        Log.e("fpflag", ".fpflag = 无");
        if (infoflage == 2) {
            Log.e("fpflag", ".fpflag = 有");
            dataBean.fp = "有";
            dataBean.fpflag = true;
            byte[] xx = new byte[1024];
            dataBean.fpdata = xx;
        }

        // One fingerprint: 512 bytes from offset 1296 go into a 1024-byte array, so the second
        // half stays zero.
        if (infoflage == 3) {
            Log.e("fpflag", ".fpflag = 有");
            dataBean.fp = "有";
            dataBean.fpflag = true;
            byte[] xx = new byte[1024];
            System.arraycopy(inData, 1296, xx, 0, 512);
            dataBean.fpdata = xx;
        }

        // Two fingerprints: 1024 bytes from 1296 to 2319, leaving index 2320 as the checksum byte
        // of the 2321-byte reply.
        if (infoflage == 4) {
            Log.e("fpflag", ".fpflag = 有");
            dataBean.fp = "有";
            dataBean.fpflag = true;
            byte[] xx = new byte[1024];
            System.arraycopy(inData, 1296, xx, 0, xx.length);
            dataBean.fpdata = xx;
        }

        if (procnumber == 0) {
            Log.e("IDreadCard", "IDreadCard  ok");
            return dataBean;
        } else {
            return null;
        }
    }

	/**
	 * Runs the three steps in order and stops at the first failure; a null result does not tell
	 * the caller which step failed.
	 */
	public final IDCard ReadCard() {
		IDCard ret = null;
		boolean b = checkModuleStatus();//check readcard is or not ok now
		if (b) {
			b = checkAuthStatus();
			if (b) {
				ret = readIdCardData();
			} else
				ret = null;
		}
		return ret;
	}

	/**
	 * Requests the module version and formats it as two two-digit numbers joined by a dot, then
	 * three ten-digit numbers joined by dashes. It returns "error" when there is no reply or the
	 * status is not 00 00 90.
	 */
	public final String Softmodulenumber()
	{
		// 读取模块版本号
		String ret = "";

		int procnumber = 0;
		int[] datalen = new int[2];

		byte[] headSeq = {
				(byte)0xAA,
				(byte)0xAA,
				(byte)0xAA,
				(byte)0x96,
				(byte)0x69
		};

		byte[] inData = null;

		byte[] data = new byte[headSeq.length + 5];
		System.arraycopy(headSeq, 0, data, 0, headSeq.length);
		data[headSeq.length] = 0x00;
		data[headSeq.length+1] = 0x03;
		data[headSeq.length+2] = 0x12;
		data[headSeq.length+3] = (byte) 0xFF;
		data[headSeq.length+4] = (byte) 0xEE;

		long r = 2000;

		inData = readSyncPacket(data, datalen, r);
		if (inData != null)
		{
			byte[] b2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, b2, 0, b2.length);
			inData = b2;
		}

		if (inData == null)
		{
			procnumber = 1;
		}
		else
		{
			if (inData[7] == 0x00 && inData[8] == 0x00 && inData[9] == (byte)0x90)
			{

				// Bytes 10–11 and 12–13 are read low byte first; for example 02 00 and 05 00 give
				// "02.05-". The three 4-byte fields follow, each zero-padded to ten digits.
				ret +=String.format("%02d", (inData[10] + (inData[11] << 8)))+".";
				ret +=String.format("%02d", (inData[12] + (inData[13]<<8)))+"-";
				ret +=String.format("%010d",(bytesToUnsignedLong(inData, 14)))+"-";
				ret +=String.format("%010d",(bytesToUnsignedLong(inData, 18)))+"-";
				ret +=String.format("%010d",(bytesToUnsignedLong(inData, 22)));

				procnumber = 0;
			}
			else
			{
				procnumber = 2;
			}
		}

		return procnumber==0?ret:"error";
	}

	/**
	 * 功能：读取卡的物理卡号
	 */
	public final String Read_ICSFZ_PHYIDNumber() {
		// Uses the ASCII-framed protocol: the request goes through readTlvPacket, and the reply
		// carries hex digits encoded as ASCII characters.
		String ret = "";

		int procnumber = 1;
		int[] datalen = new int[2];

		byte[] headSeq = {
				0x02,
				0x30,
				0x30,
				0x30,
				0x34,
				0x33,
				0x32,
				0x34,
				0x31,
				0x30,
				0x30,
				0x30,
				0x30,
				0x37,
				0x33,
				0x03
		};

		byte[] inData = null;

		long waitime = 1000;
		inData = readTlvPacket(headSeq, waitime, datalen);
		if (inData != null) {
			procnumber = 0;
			byte[] b2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, b2, 0, b2.length);
			inData = b2;
			// Bytes 5–8 must all be 0x30. Byte 10 then selects the path: 0x3A decodes the number
			// directly, and 0x3B falls back to Read_SFZ_PHYIDNumber.
			if (inData[5] == 0x30 && inData[6] == 0x30 && inData[7] == 0x30 && inData[8] == 0x30) {

				if (inData[9] == 0x30 && inData[10] == 0x3a) { //寻到证代表是：0x3a ;-;冒号  0x3b ;,;分号
					// Each byte minus 0x30 is used as a hex digit. High is digit17*16 + digit18,
					// so "12" gives 18. Low is built from digits 15, 16, 13, 14, weighted 4096,
					// 256, 16 and 1, so "00" at 13–14 with "01" at 15–16 gives 256. The result is
					// "018" + "00256" = "01800256".
					long conutHigh = inData[18] - 0x30 + (inData[17] - 0x30) * 16;
					long conutLow = inData[14] - 0x30 +
							(inData[13] - 0x30) * 16 +
							(inData[16] - 0x30) * 16 * 16 +
							(inData[15] - 0x30) * 16 * 16 * 16;
					ret = String.format("%03d", conutHigh) + String.format("%05d", conutLow);
					Log.e("PHYIDNumber = ", ret);

				}
				else if (inData[9] == 0x30 && inData[10] == 0x3b) {
					ret = Read_SFZ_PHYIDNumber();
					if (ret != null)
					{
						procnumber = 0;
					} else {
						procnumber = 1;
					}
				}
				else
				{
					procnumber = 1;   //没寻到证
				}
			}
			else
			{
				procnumber = 1;   //没寻到证
			}
		}

		// An empty reply or a failed match gives null; the 0x3B path hands back whatever the
		// fallback returned.
		return procnumber==0?ret:null;

	}

	/**
	 * 功能：读取身份证的物理卡号
	 */
	public final String Read_SFZ_PHYIDNumber()
	{
		// Sync-protocol variant. Byte 15 is the high part, and bytes 16–17 form a big-endian low
		// part, all read unsigned; for example 12 01 00 gives 18 and 256, formatted as "01800256",
		// the same 3 + 5 digit layout as the ASCII path.
		String ret = "";
		int procnumber = 1;

		byte[] headSeq = {
				(byte)0xAA,
				(byte)0xAA,
				(byte)0xAA,
				(byte)0x96,
				(byte)0x69
		};

		byte[] inData = null;

		byte[] data = new byte[headSeq.length+5];
		System.arraycopy(headSeq, 0, data, 0, headSeq.length);
		data[headSeq.length] = 0x00;
		data[headSeq.length+1] = 0x03;
		data[headSeq.length+2] = (byte) 0x90;
		data[headSeq.length+3] = (byte) 0x01;
		data[headSeq.length+4] = (byte) 0x00;
		int[] datalen = new int[2];
		long r = 2000;

		inData = readSyncPacket(data, datalen, r);
		if (inData != null)
		{
			byte[] b2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, b2, 0, b2.length);
			inData = b2;
		}

		if (inData == null)
		{
			procnumber = 1;
		}
		else if (inData[7] == 0x00 && inData[8] == 0x00 && inData[9] == (byte)0x90)
		{
			long conutHigh = inData[15]&0xff;
			long conutLow = (inData[16]&0xff) * 256 +
					(inData[17]&0xff);
			ret = String.format("%03d", conutHigh) + String.format("%05d", conutLow);
			Log.e("PHYIDNumber = ", ret);
			procnumber = 0;
		}
		else
		{
			procnumber = 2;
		}

		return procnumber==0?ret:null;
	}

	/**
	 * Reads four bytes starting at index in little-endian order, each masked to unsigned, so 01 00
	 * 00 80 gives 0x80000001 = 2147483649 without sign extension.
	 */
	private static long bytesToUnsignedLong(byte[] bb, int index ) {
		long value=0;
		for (int i = 0; i <4; i++) {

			value+=(long)(bb[i + index]& 0xff )<<( 8 * i);
			Log.e("byteArrayToInt",  "  "+ value);
		}
		return value;
	}

	/**
	 * Truncates s to len or pads it on the right with c; null or empty input is treated as "", so
	 * ("ab", 4, '0') gives "ab00" and (null, 2, ' ') gives two spaces.
	 */
	private static String padString(String s, int len, char c) {
		String rs = null;
		if (s == null || s.length() == 0)
			rs = "";
		else
			rs = s;

		if (rs.length() == len)
			return rs;
		if (rs.length() > len)
			return rs.substring(0, len);

		StringBuilder sb = new StringBuilder(rs);
		while (sb.length() < len) {
			sb.append(c);
		}
		rs = sb.toString();
		return rs;
	}

	public final int getIDbaseshenzhen(byte[] baseInfo)
	{
		int ret = 1;

		// Short-protocol frame: 0x02, two-byte length 00 03, three payload bytes and two trailing
		// bytes, 3 + 3 + 2 = 8, which matches readShortPacket's total.
		byte [] headSeq = new byte[]{0x02,0x00,0x03,0x32,0x29,0x00,0x1B,0x03};
		byte[] inData = null;

		long r = 100;
		int[] datalen = new int[2];

		inData = readShortPacket(headSeq, r, datalen);
		if (inData != null)
		{
			byte[] b2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, b2, 0, b2.length);
			inData = b2;

			logHexBytes("getIDbaseshenzhen", inData);

			if (inData[3] == 0x00 && inData[4] == 0x00) //设备通信，读卡成功，认证成功
			{
				if ((inData[13]&0xff)== 0x90 && (inData[14]&0xff) == 0x00)
				{
					// A length of 12 means a 17-byte packet whose payload spans 5–16, with status
					// 90 00 at 13–14. Copying from index 5 of the trimmed array needs
					// baseInfo.length to be at most 12.
					int len = (inData[1]<<8) + inData[2];
					if (len != 12)
					{
						ret = -2;
					}
					else
					{
						System.arraycopy(inData, 5, baseInfo, 0, baseInfo.length);
					}
				}
				else
				{
					ret = -1;
				}
			}
			else
			{
				ret = -1;
			}
		}
		else
			ret = 0;

		// 1 means baseInfo was filled, 0 means no valid reply, -1 means a failed status pair and
		// -2 means an unexpected length.
		return ret;
	}

	public final boolean lowreadmode()
	{
		boolean ret = false;

		// Length 00 02 gives 3 + 2 + 2 = 7 bytes, the size of this frame; success needs 00 00 at
		// 3–4 and 00 03 at 5–6 of the reply.
		byte [] headSeq = new byte[]{0x02,0x00,0x02,0x31,0x21,0x10,0x03};
		byte[] inData = null;

		long r = 100;
		int[] datalen = new int[2];

		inData = readShortPacket(headSeq, r, datalen);
		if (inData != null)
		{
			byte[] b2 = new byte[datalen[0]];
			System.arraycopy(inData, 0, b2, 0, b2.length);
			inData = b2;

			logHexBytes("lowreadmode", inData);

			if (inData[3] == 0x00 && inData[4] == 0x00) //命令操作成功
			{
				if (inData[5] == 0x00 && inData[6] == 0x03) //指令被执行
					ret = true;
			}
		}

		return ret;
	}



    /**
     * Removes the file only if it is a regular file; the result is true in every case, even when
     * nothing was deleted.
     */
    private static boolean deleteFile(String path) {

        File file = new File(path);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
        }
        return true;
    }

    /**
     * trim() strips every leading and trailing char up to U+0020, which includes NUL, so fields
     * padded with spaces or zero bytes lose the padding; if the charset is unavailable the result
     * is "".
     */
    private static String decodeUtf16Le(byte[] bv) {

        String s = "";
        try {
            s = new String(bv, "UTF-16LE").trim();
        } catch (UnsupportedEncodingException e) {
        }

        return s;
    }

	/**
	 * ASCII-framed exchange. It reads until more than five bytes have arrived, then requires 0x02
	 * first and takes the length from two ASCII digits at 3–4. Both phases share one 1000 ms
	 * budget measured from the write. The loops spin without sleeping while nothing is available.
	 */
	private byte[] readTlvPacket(byte[] inData, long r, int[] datalen) {
		int MAX_BUF_LEN = 1024;
		byte[] rbf = new byte[MAX_BUF_LEN];
		byte[] rbf_tmp = new byte[MAX_BUF_LEN];

		datalen[0] = 0;
		int datasize = 0;

		try {
			// 丢弃残留数据
			if (mFileInputStream.available() > 0)
				mFileInputStream.read(rbf_tmp);

			mFileOutputStream.write(inData);
			long btime = System.currentTimeMillis();

			while (System.currentTimeMillis() - btime < 1000) {
				if (mFileInputStream.available() <= 0)
					continue;
				int cntv = mFileInputStream.read(rbf_tmp);
				System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
				datasize += cntv;
				if (datasize > 5)
					break;
				Thread.sleep(10);
			}

			if (datasize < 5) {
				return null;
			}
			if (rbf[0] != 0x02) {
				return null;
			}

			// package length is sent as two ASCII digits
			int pt = rbf[3]-0x30;
			int pm = rbf[4]-0x30;
			// The two digits are combined as hex nibbles: '0','6' gives 6 and '1','0' gives 16;
			// lengths under 2 are rejected.
			int mylen = (pt<<4) + pm;
			if(mylen<2)
				return null;

			// Total frame size is two characters per length unit plus eight, so a length of 6
			// expects 20 bytes; sizes over the 1024-byte buffer give null and reset datalen to 0.
			datalen[0] = (mylen<<1) + 5 + 3;
			if (datalen[0] > MAX_BUF_LEN) {
				datalen[0] = 0;
				return null;
			}
			int remain = datalen[0] - datasize;
			while (remain > 0 && System.currentTimeMillis() - btime < 1000) {
				if (mFileInputStream.available() > 0) {
					int cntv = mFileInputStream.read(rbf_tmp);
					System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
					remain -= cntv;
					datasize += cntv;
					Thread.sleep(10);
				}
			}

			if (remain > 0) {
				return null;
			}

			return rbf;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Binary short frame: 0x02, then a big-endian length at 1–2. The whole exchange must finish
	 * within 100 ms of the write, and any exception gives null.
	 */
	private byte[] readShortPacket(byte[] inData, long r, int[] datalen)
	{
		int MAX_BUF_LEN = 1024;
		byte[] rbf = new byte[MAX_BUF_LEN];
		byte[] rbf_tmp = new byte[MAX_BUF_LEN];

		datalen[0] = 0;
		int datasize = 0;

		try
		{
			if (mFileInputStream.available() > 0)// 丢弃残留数据
				mFileInputStream.read(rbf_tmp);

			mFileOutputStream.write(inData);//inData写进去
			long btime = System.currentTimeMillis();
			while (System.currentTimeMillis() - btime < 100)
			{
				if (mFileInputStream.available() <= 0)
					continue;
				int cntv = mFileInputStream.read(rbf_tmp);
				System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
				datasize += cntv;
				if (datasize > 3)
					break;
				Thread.sleep(10);
			}

			if(datasize < 3)
			{
				return null;
			}
			if (rbf[0] != 0x02)
			{
				return null;
			}

			//check package length
			int mylen = (rbf[1]<<8) + rbf[2];
			if(mylen<2)
				return null;
			// Header of three bytes, mylen payload bytes and two trailing bytes; for example
			// length 00 03 expects 8 bytes in total.
			int packagelen = (3 + mylen + 2);
			if (packagelen > MAX_BUF_LEN)
				return null;
			datalen[0] = packagelen;

			int remain = packagelen - datasize;
			while (remain > 0 && System.currentTimeMillis() - btime < 100)
			{
				if (mFileInputStream.available() > 0)
				{
					int cntv = mFileInputStream.read(rbf_tmp);
					System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
					remain -= cntv;
					datasize += cntv;
					Thread.sleep(10);
				}
			}

			if (remain > 0)
			{
				return null;
			}

			return rbf;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Sync-protocol exchange used by the AA AA AA 96 69 commands. It returns the whole 4096-byte
	 * buffer with the real size in datalen[0], so callers must trim or index within that size. A
	 * missing header, a short reply, a timeout beyond r, or a nonzero XOR gives null.
	 */
	private byte[] readSyncPacket(byte[] inData, int[] datalen, long r) {
		//在线最大长度4k
		int MAX_BUF_LEN = 1024 * 4;

		byte[] rbf = new byte[MAX_BUF_LEN];
		byte[] rbf_tmp = new byte[MAX_BUF_LEN];


		datalen[0] = 0;
		int datasize = 0;

		try {
			// One read of whatever is already waiting drops leftovers from an earlier timed-out
			// reply, so they are not taken as the header of this one.
			if (mFileInputStream.available() > 0)
				mFileInputStream.read(rbf_tmp);

			mFileOutputStream.write(inData);
			long btime = System.currentTimeMillis();

			while (System.currentTimeMillis() - btime < r) {
				if (mFileInputStream.available() <= 0)
					continue;
				int cntv = mFileInputStream.read(rbf_tmp);
				System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
				datasize += cntv;
				if (datasize > 7)
					break;
				Thread.sleep(10);
			}

			if (datasize < 7) {
				return null;
			}

			// 包头 AA AA AA 96 69
			if (rbf[0] != (byte) 0xAA || rbf[1] != (byte) 0xAA || rbf[2] != (byte) 0xAA
					|| rbf[3] != (byte) 0x96 || rbf[4] != (byte) 0x69) {
				return null;
			}

			//check package length
			int mylen = (rbf[5] << 8) + rbf[6];
			if (mylen < 2)
				return null;

			// Seven header and length bytes plus the length value, so 05 0A (1290) means 1297
			// bytes; a budget of 4096 allows the largest card reply of 2321 bytes.
			int packagelen = (7 + mylen);
			if (packagelen > MAX_BUF_LEN)
				return null;
			datalen[0] = packagelen;

			int remain = packagelen - datasize;
			while (remain > 0 && System.currentTimeMillis() - btime < r) {
				if (mFileInputStream.available() > 0) {
					int cntv = mFileInputStream.read(rbf_tmp);
					System.arraycopy(rbf_tmp, 0, rbf, datasize, cntv);
					remain -= cntv;
					datasize += cntv;
					Thread.sleep(50);
				}
			}

			//数据没接收完
			if (remain > 0) {
				return null;
			}

			// XOR over packagelen - 5 bytes starting at index 5 covers the length field through
			// the last byte; because the sender's final byte cancels the rest, a correct packet
			// XORs to zero.
			int sz = packagelen - 5;
			byte cbcc = computeXorChecksum(rbf, datalen[0], sz);
			if (cbcc != 0x00) {
				return null;
			}

			return rbf;
		} catch (NullPointerException e) {
			Log.e("commandReader", "NullPointerException");
			return null;
		} catch (Exception e) {
			Log.e("commandReader", "Exception");
			return null;
		}
	}

	/**
	 * XORs cblen bytes starting at index 5 of inData, always skipping the five header bytes.
	 */
	private static byte computeXorChecksum(byte[] inData, int datalen, int cblen ) {
		byte bcc = 0;
		for (int i = 0; i < cblen; i++) {
			bcc ^= inData[i+5];
		}
		return bcc;
	}

	/**
	 * Logs the bytes as uppercase two-digit hex, for example {0x0A, 0xFF} as "0AFF"; a null or
	 * empty array passes a null message to Log.e.
	 */
	private static void logHexBytes(String head, byte[] a) {
		String mylog = null;
		StringBuilder sb = new StringBuilder("");
		if (a != null && a.length > 0) {
			for (int i = 0; i < a.length; i++) {
				int eb = a[i] & 0xFF;
				String hv = Integer.toHexString(eb);
				if (hv.length() < 2) {
					sb.append(0);
				}
				sb.append(hv.toUpperCase());
			}
			mylog = sb.toString();
		}
		Log.e("LOG---->" + head, mylog);
	}

	/**
	 * Same hex formatting as logHexBytes, but it returns the string, or null for a null or empty
	 * array.
	 */
	private static String bytesToHex(byte[] a) {
		StringBuilder sb = new StringBuilder("");
		if (a != null && a.length > 0) {
			for (int i = 0; i < a.length; i++) {
				int eb = a[i] & 0xFF;
				String hv = Integer.toHexString(eb);
				if (hv.length() < 2) {
					sb.append(0);
				}
				sb.append(hv.toUpperCase());
			}
			return sb.toString();
		}
		return null;
	}


	/**
	 * Returns the bitmap from the latest readIdCardData photo step, or null if none was decoded.
	 */
	public final Bitmap getPhotoBmp() {
		return photoBmp;
	}


	private InputStream getInputStream() {
		return mFileInputStream;
	}

	private OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	static {
		// Loads the serial_port library when the class is initialised, before any call to the
		// native open or close.
		System.loadLibrary("serial_port");
	}
}
