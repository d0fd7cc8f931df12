/*
 * Puts the ID-card reader, fingerprint backend, sysfs power nodes and user database behind one
 * object. The constructor first copies asset files to storage and switches finger power on. It
 * then creates the card reader only in MODE_ONE and picks a fingerprint backend from fptype[0],
 * probing lsusb when that value is 0 and the finger power node exists. Most later calls forward to
 * the chosen component and return a fixed default (0, false, null, "" or -1) when that component
 * was not created. Only types 1, 2, 4, 6 and 7 create the UserDatabase, so the DB_ methods and
 * Savephoto do nothing for the two MB-1000 types.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;
import com.IDWORLD.database.UserDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

public class ZAZ_api {
	/**
	 * Fingerprint type codes compared with fptype[0] in the constructor's switch.
	 */
	private static final int TYPE_ID_10000 = 1;
	private static final int TYPE_MB_10000 = 2;
	private static final int TYPE_MB_1000 = 3;
	private static final int TYPE_ID_SFZI = 4;
	private static final int TYPE_MB_1000_2 = 5;
	private static final int TYPE_ID_SFZJ = 6;
	private static final int TYPE_ID_LAPG = 7;
	private static final int MODE_ONE = 1;
	private static final int MODE_TWO = 2;

	public int FPtype = 0;

	private FingerprintDevice fingerprintDevice = null;
	private IdCardReader idCardReader = null;
	/**
	 * Only whether it is null matters: the power methods test it, then call the static setters
	 * rather than this instance.
	 */
	private SysfsPowerControl powerControl = null;
	/**
	 * Stays null unless the chosen type creates it; each DB_ method then returns its default, and
	 * Savephoto returns at once.
	 */
	private UserDatabase ud = null;

	/**
	 * fptype[0] is read and may be overwritten: when it is 0 and the finger power node
	 * exists, it is replaced by the detected type, so the caller sees which type was chosen.
	 */
	public ZAZ_api(Activity activity, int[] fptype,
			int mode) {
		// Runs before any power or device set-up, so the asset files are in place before a backend
		// is built.
		Init_data(activity);

		powerControl = new SysfsPowerControl();
		// Powers the sensor so checkfp can look for it on USB below.
		SysfsPowerControl.setFingerPower(1);
		// 初始化身份证设备
		if(mode == MODE_ONE) {
			idCardReader = new IdCardReader();
		}
		else {
			idCardReader = null;
		}

		/**
		 * 判断底座指纹设备型号
		 */
		File file = new File("/sys/zhwpower/zhw_power_finger");

		// A nonzero fptype[0] is used as given. With 0, a "核验指纹" result selects type 4 and
		// "LD8220指纹" selects type 3. The timeout result "指纹异常" leaves 0, so the default case
		// creates no device.
		if ((fptype[0] == 0) && (file.exists())) {
			String model = checkfp();

			Log.e("ZAZ_api", "in ZAZ_api ok");
			if (model.equals("核验指纹"))
				fptype[0] = TYPE_ID_SFZI;
			else if (model.equals("LD8220指纹"))
				fptype[0] = TYPE_MB_1000;
		}

		Log.e("fptype[0]", " 当前指纹类型选择：" + fptype[0]);
		
		switch (fptype[0]) {
		case TYPE_ID_10000:
			Log.e("fptype", "指纹类型:ID-10000");
			fingerprintDevice = new NativeFingerDevice(activity);
			ud = new UserDatabase(activity);
			break;
		case TYPE_MB_10000:
			Log.e("fptype", "指纹类型:MB-10000");
			fingerprintDevice = new StubFingerDevice();
			ud = new UserDatabase(activity);
			break;
		// Both MB-1000 types build a FingerprintSensor and create no UserDatabase.
		case TYPE_MB_1000:
			Log.e("fptype", "指纹类型:MB-1000");
			fingerprintDevice = new FingerprintSensor(activity,
					TYPE_MB_1000);
			break;
		case TYPE_ID_SFZI:
			Log.e("fptype", "指纹类型:ID-SFZI");
			fingerprintDevice = new IdWorldFingerDevice(activity,
					TYPE_ID_SFZI);
			ud = new UserDatabase(activity);
			break;

		case TYPE_MB_1000_2:
			Log.e("fptype", "指纹类型:MB-1000");
			fingerprintDevice = new FingerprintSensor(activity,
					TYPE_MB_1000_2);
			break;
		case TYPE_ID_SFZJ:
			Log.e("fptype", "指纹类型:ID-SFZJ");
			fingerprintDevice = new IdWorldFingerDevice(activity,
					TYPE_ID_SFZJ);
			ud = new UserDatabase(activity);
			break;
		case TYPE_ID_LAPG:
			Log.e("fptype", "指纹类型:ID-ID_LAPG");
			fingerprintDevice = new IdWorldFingerDevice(activity,
					TYPE_ID_LAPG);
			ud = new UserDatabase(activity);
			break;
		// Unknown types leave fingerprintDevice null; the fingerprint calls then return 0, false
		// or "".
		default:
			fingerprintDevice = null;
			break;
		}
	}
	
	/**
	 * The result is "/mnt/sdcard/" whatever the storage state. Init_data appends "/wltlib", which
	 * gives "/mnt/sdcard//wltlib", and File treats that path as /mnt/sdcard/wltlib.
	 */
	public String getSDPath() {
		// SD卡路径
		String sdpath = "/mnt/sdcard/";
		// SD卡判断
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); 
				//判断sd卡是否存在  
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		if (sdCardExist) {

		} else
			sdpath = "/mnt/sdcard/";
		return sdpath;
		}
	/**
	 * Copies ten assets: two into wltlib and eight into ZAZDB. copyAssets skips any file that
	 * already exists, so files already on storage are kept.
	 */
	public void Init_data(Activity paramActivity) {
		String str = getSDPath();
		copyAssets(str + "/wltlib", "base.dat", paramActivity);
		copyAssets(str + "/wltlib", "license.lic", paramActivity);

		copyAssets(str + "/ZAZDB", "info.txt", paramActivity);
		copyAssets(str + "/ZAZDB", "infochar.txt", paramActivity);
		copyAssets(str + "/ZAZDB", "infofp.txt", paramActivity);
		
		copyAssets(str + "/ZAZDB", "LDDATA.db", paramActivity);
		
		copyAssets(str + "/ZAZDB", "mengban258288.png", paramActivity);
		copyAssets(str + "/ZAZDB", "mengban258360.png", paramActivity);
		copyAssets(str + "/ZAZDB", "mengbandefalut.png", paramActivity);
		copyAssets(str + "/ZAZDB", "mengbannull.png", paramActivity);
		
	}

	/**
	 * Runs lsusb, waiting 200 ms between tries, until a line matches one of two USB ids or more
	 * than 1500 ms have passed, and returns the sensor label or "指纹异常".
	 */
	public String checkfp() {
		int found = 0;
		long start = System.currentTimeMillis();
		long now = System.currentTimeMillis();
		String result = "指纹异常";
		String line = "";
		while ((found == 0) && (now - start <= 1500L)) {
			try {

				// If exec or reading fails, the catch discards the error and the loop tries again
				// after the sleep until the time runs out.
				Process process = Runtime.getRuntime().exec("lsusb");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				for (;;) {
					String str = reader.readLine();
					if (str == null)
						break;
					line = str.trim();
					// Keeps the text after the first ':' and up to 29 characters more; a shorter
					// line keeps what it has.
					line = line.substring(line.indexOf(":") + 1,
							Math.min(line.length(), line.indexOf(":") + 30));
					Log.e("查找USB设备", line);

					// For a line such as "Bus 001 Device 002: ID 0483:5720 STMicroelectronics",
					// the kept text is " ID 0483:5720 STMicroelectron", which still matches; a
					// line with no ':' keeps its first 29 characters.
					if (line.contains("0483:5720 BR Micro")) {
						found = 1;
						result = "LD8220指纹";
						// The break leaves only the line loop; found = 1 then ends the outer loop.
						break;
					} else if (line.contains("0483:5720 STMicro")) {
						found = 1;
						result = "核验指纹";
						break;
					}
				}
			} catch (Exception e) {
			}

			now = System.currentTimeMillis();
			Log.e("TAG", "  " + (now - start) + " ms");
			// 延迟200ms进入下个循环
			if (found == 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}

		return result;
	}

	public String LIB_Version() {
		return "Version 7.7"+"(2015.05.13)";
	}

	/**
	 * Returns "" when no fingerprint device was chosen.
	 */
	public String ZAZ_Version() {
		if (fingerprintDevice == null)
			return "";
		return fingerprintDevice.getLibVersion();
	}

	/**
	 * Each power method returns the setter's result: 1 after a write or for a missing node (0 for
	 * a missing hub-reset node), and 0 on an I/O error.
	 */
	public int card_power_on() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setCardPower(1);
	}

	public int card_power_off() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setCardPower(0);
	}

	public int finger_power_on() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setFingerPower(1);
	}

	public int finger_power_off() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setFingerPower(0);
	}

	public int usart_power_on() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setUsartPower(1);
	}

	public int usart_power_off() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setUsartPower(0);
	}

	public int hubrest_on() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setHubrest(1);
	}

	public int hubrest_off() {
		if (powerControl == null)
			return 0;
		return SysfsPowerControl.setHubrest(0);
	}

	/**
	 * Returns false in a mode other than MODE_ONE; it powers the card before opening the port.
	 */
	public boolean InitIDCardDevice(Object unused) {
		if (idCardReader == null)
			return false;
		SysfsPowerControl.setCardPower(1);
		return idCardReader.initIdCard();
	}

	/**
	 * Only cuts card power, and returns true even if that write fails.
	 */
	public boolean CloseIDCardDevice(Object unused) {
		if (idCardReader == null)
			return false;
		SysfsPowerControl.setCardPower(0);
		return true;
	}

	/**
	 * 读证
	 */
	public IDCard ReadCard() {
		if (idCardReader == null)
			return null;
		return idCardReader.ReadCard();
	}

	/**
	 * Returns "" without a reader and null with one; the reader is not consulted.
	 */
	public String getIDbaseyinan() {
		if (idCardReader == null)
			return "";
		return null;
	}

	public Bitmap getPhotoBmp() {
		if (idCardReader == null)
			return null;
		return idCardReader.getPhotoBmp();
	}

	public boolean FindIDCard() {
		if (idCardReader == null)
			return false;
		return idCardReader.FindIDCard();
	}

	public boolean SelectCard() {
		if (idCardReader == null)
			return false;
		return idCardReader.SelectCard();
	}

	public IDCard readCard() {
		if (idCardReader == null)
			return null;
		return idCardReader.readCard();
	}

	/**
	 * Returns -1 when no reader was created.
	 */
	public int getIDbaseshenzhen(byte[] idcardData) {
		if (idCardReader == null)
			return -1;
		return idCardReader.getIDbaseshenzhen(idcardData);
	}

	public boolean lowreadmode() {
		if (idCardReader == null)
			return false;
		return idCardReader.lowreadmode();
	}

	public String Softmodulenumber() {
		if (idCardReader == null)
			return "";
		return idCardReader.Softmodulenumber();
	}

	/**
	 * Returns null, as for no card, when no card reader was created.
	 */
	public String Read_SFZ_PHYIDNumber() {
		if (idCardReader == null)
			return null;
		return idCardReader.Read_SFZ_PHYIDNumber();
	}

	public String Read_ICSFZ_PHYIDNumber() {
		if (idCardReader == null)
			return null;
		return idCardReader.Read_ICSFZ_PHYIDNumber();
	}

	/**
	 * Power goes on before the backend check, so the sensor stays powered even when this returns
	 * false.
	 */
	public boolean Init_Fp() {
		SysfsPowerControl.setFingerPower(1);
		Log.e("Init_Fp", "Init_Fp start");

		if (fingerprintDevice == null) {
			Log.e("Init_Fp", "Init_Fp  异常");
			return false;
		}
		Log.e("Init_Fp", "Init_Fp ok");

		return fingerprintDevice.Init_Fp();
	}

	/**
	 * Shuts the backend down before cutting power, ignores the backend's result, and returns true
	 * once powerControl exists.
	 */
	public boolean UnInit_Fp() {
		if (powerControl == null)
			return false;
		if (fingerprintDevice != null)
			fingerprintDevice.UnInit_Fp();
		SysfsPowerControl.setFingerPower(0);
		return true;
	}

	public boolean IsFingerPress() {
		if (fingerprintDevice == null)
			return false;
		return fingerprintDevice.IsFingerPress();
	}

	public int UpFpimage(byte[] image, int[] width,
			int[] height) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.UpFpimage(image, width,
				height);
	}

	public int ImageQuality(byte[] image, int[] width,
			int[] height) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.ImageQuality(image,
				width, height);
	}

	public void showimg(byte[] image, int[] width,
			int[] height, Bitmap[] bitmap) {
		if (fingerprintDevice == null)
			return;
		fingerprintDevice.showimg(image, width,
				height, bitmap);
	}

	public int CreateTemplate(byte[] image, int width,
			int height, byte[] template) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.CreateTemplate(image, width,
				height, template);
	}

	public int Match(byte[] template1, byte[] template2,
			int[] score) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.Match(template1, template2,
				score);
	}

	public int ImgMatch(byte[] image, byte[] fpdata,
			int[] score) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.ImgMatch(image, fpdata,
				score);
	}

	/**
	 * unused1 and unused2 are ignored.
	 */
	public int Search(byte[] template, Object unused1,
			Object unused2, int[] id, int[] score) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.searchFinger(template,
				id, score);
	}

	public int GetFBdata(byte[] indexBuffer, int[] capacity,
			int[] templateCount, int[] freeId) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.GetFBdata(indexBuffer, capacity,
				templateCount, freeId);
	}

	/**
	 * unused is not passed to the device.
	 */
	public int SaveFP(byte[] template1, byte[] template2,
			int[] unused, int[] templateCount, int[] id) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.saveTemplate(template1,
				template2, templateCount, id);
	}

	public int DelFp(int id) {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.DelFp(id);
	}

	public int EmptyFp() {
		if (fingerprintDevice == null)
			return 0;
		return fingerprintDevice.EmptyFp();
	}

	public String ReadParameters() {
		if (fingerprintDevice == null)
			return "";

		return fingerprintDevice.ReadParameters();
	}

	/**
	 * Returns 0 when no database was created, as for the MB-1000 types or an unknown type.
	 */
	public int DB_Add_user(String name, String sex,
			String nation, String birthday, String address,
			String idcardno, String grantdept, String userlifebegin,
			String userlifeend, String fp, String photo) {
		if (ud == null)
			return 0;
		return ud.DB_Add_user(name, sex, nation,
				birthday, address, idcardno, grantdept,
				userlifebegin, userlifeend, fp, photo);
	}

	public boolean DB_Find_User(String idcardno) {
		if (ud == null)
			return false;
		return ud.DB_Find_User(idcardno);
	}

	public boolean DB_Dll_User(String idcardno) {
		if (ud == null)
			return false;
		return ud.DB_Dll_User(idcardno);
	}

	public boolean DB_DLLALL_User() {
		if (ud == null)
			return false;
		return ud.DB_DLLALL_User();
	}

	public void DB_Get_User(IDCard card) {
		if (ud == null)
			return;
		ud.DB_Get_User(card);
	}

	/**
	 * Takes the camera bitmap from the intent's "data" extra into Bmp[0], then writes it as JPEG
	 * at quality 100 to /sdcard/ZAZDB/img/ followed by name. name is the whole file name, and no
	 * extension is added.
	 */
	public void Savephoto(String name, Intent intent, Bitmap[] Bmp) {
		if (ud == null)
			return;
		
		String status =  Environment.getExternalStorageState();
		 
		if (status.equals(Environment.MEDIA_MOUNTED))
		{
		Bmp[0] = (Bitmap) intent.getExtras().get("data");
		
		File f = new File("/sdcard/ZAZDB/img/");    
		        f.mkdirs();    
		Date datetime = new Date();
		
		String filePath = "/sdcard/ZAZDB/img/"+name;
		
		FileOutputStream fOut = null;
		   
		   		try {
		   			
		   			
               // If the file cannot be opened, fOut stays null and the finally block skips flush
               // and close.
               fOut = new FileOutputStream(filePath);
               
               // The finally block flushes and closes the stream even if compress throws.
               Bmp[0].compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
              
           } catch (FileNotFoundException e) {
          	 }
           finally {
               //关闭流
               try {
              	 if (fOut != null) {
              		 fOut.flush();
              		 fOut.close();
              	 }
			 } catch (IOException e) {
			}
           }

		} else {
			Log.v("TestFile",
					"SD card is not avaiable/writeable right now.");
		}

	}

	/**
	 * Copy文件从assets目录下到制定sd卡
	 * 
	 * @param filePath
	 *            : sd卡存储路径
	 * @param fileName
	 *            : assets下文件名字
	 */
	private static void copyAssets(String filePath, String fileName,
			Activity activity) {
		File dir = new File(filePath);
		if (!dir.exists()) {// 如果文件夹不存在，则创建
			// A failed mkdirs is only logged; opening the output file then throws, and the catch
			// deletes any file left behind.
			if (!dir.mkdirs()) {
				Log.e("--CopyAssets--", "cannot create directory.");
			}
		}
		try {
			File file = new File(dir, fileName);

			// An existing file is never overwritten, even if the asset has changed.
			if (!file.exists()) {// 如果文件不存在，则复制
				Log.d("zhw", "zhw file creat :  " + fileName);
				// Streams are closed only on success; an exception while copying leaves them open,
				// and the partial file is deleted so a later run copies it again.
				InputStream is = activity.getAssets().open(fileName);

				OutputStream os = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int length = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				is.close();
				os.close();

			}

		} catch (IOException e) {
			new File(dir, fileName).delete();
		}
	}

}
