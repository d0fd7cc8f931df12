/*
 * Wraps a Bluetooth-connected smart key behind static methods that forward to the SmartCTCAPI
 * device calls and turn raw handles, byte blobs and return codes into Java values. initialize()
 * must run first: it stores the Context, enables the adapter and registers the receiver that feeds
 * listDevices(). uninitialize() reverses it. After that a caller connects by name, opens an
 * application and then a container, and passes the handle it got back into the PIN, file,
 * certificate, key, signing, digest and cipher calls. Most methods return the device's status
 * code, where 0 means success, and a few throw instead. All state is held in static fields, so the
 * whole process shares one scan list and one adapter.
 */
package com.tellafen.crypto.imp.zfnzsim;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.algsoftimp.AlgSoftImp;
import com.zf.nzcmdapi.SimKeyCmd30;
import com.zf.nzsmart.SmartCTCAPI;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

/**
 * Every member is static, so callers use the class directly and share its fields; none of the
 * methods synchronise access to them.
 */
public class zfnzSimKeyInterface {
	/**
	 * The single device API object that every wrapper call below goes through.
	 */
	private static SmartCTCAPI smartapi = new SmartCTCAPI();
	private static SimKeyCmd30 cmdapi = null;
	/**
	 * Names found by the current scan; listDevices() returns this same list object, so a later
	 * scan clears what an earlier caller holds.
	 */
	private static List<String> deviceList = new ArrayList<String>();
	private static String connectedDevAddr = null;
	public final static String LOG_TAG = "ZfSimKey";
	private static int ret = 0;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by the broadcast receiver when discovery ends, and polled by scanLeDevice() so it can
	 * stop waiting early.
	 */
	private static boolean scanBluetoothFinished = false;
	static Context context;
	// 扫描10秒
	private static final long SCAN_PERIOD = 10;
	/**
	 * The algorithm id passed to SKF_DigestInit in SM3DigestInit().
	 */
	private static long SGD_SM3 = 0x00000001;

	// 初始化函数
	public static boolean initialize(Context context) {
		// The cast needs context to be an Activity, or a ClassCastException is thrown before any
		// Bluetooth check runs.
		cmdapi = new SimKeyCmd30();
		cmdapi.initContext(((Activity) context).getApplication());
		zfnzSimKeyInterface.context = context;
		// Returning false here leaves cmdapi and context set but registers no receiver.
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		mBluetoothAdapter.enable();
		// Must come after context is stored, because the registration uses that static field.
		registeBluetoothrBroadcastReceiver();
		return true;
	}

	// 退出函数
	public static void uninitialize() {
		Log.d(LOG_TAG, "onDestory...");
		// Only cancels discovery when initialize() got far enough to obtain an adapter; the
		// unregister below is still attempted either way.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			scanBluetoothFinished = true;
		}
		unregisterBluetoothBroadcastReceiver();
	}

	// 枚举设备，列出以1开头，并且以F结尾的设备名称
	public static List<String> listDevices() {
		// Clearing first means the returned list holds only what this scan found, and the call
		// blocks for the whole scan.
		deviceList.clear();
		scanLeDevice(true);
		return deviceList;
	}

	// 检查设备
	private static void addDevice(BluetoothDevice device, int rssi) {
		try {
			boolean devFoundLocal = false;
			// Duplicate names are skipped, so the same key seen again during one scan is added
			// once.
			for (String deviceNameLocal : deviceList) {
				if (deviceNameLocal.equals(device.getName())) {
					devFoundLocal = true;
					break;
				}
			}
			if (!devFoundLocal) {
				String devicename = device.getName();
				if (devicename == null) {
					return;
				}
				devicename = devicename.toLowerCase();
				Log.d(LOG_TAG, String.format("找到设备:%s", device.getName()));
				// The lowercased name must be exactly 12 characters: a 1, ten digits, then f; for
				// example "10000000000F" becomes "10000000000f" and matches, while "1000000000F"
				// (nine digits) does not. The original-case name is what gets stored.
				if (devicename.matches("^[1][0-9]{10}[f]$")) {
					Log.d(LOG_TAG, String.format("添加设备:%s", device.getName()));
					deviceList.add(device.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 扫描设备，10s自动停止
	private static void scanLeDevice(final boolean enable) {
		if (enable) {
			Log.d(LOG_TAG, "start Le scanning ...");
			// A discovery that is already running is cancelled so that a fresh one starts below.
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
				scanBluetoothFinished = true;
			}
			scanBluetoothFinished = false;
			mBluetoothAdapter.startDiscovery();
			long timeout = SCAN_PERIOD;
			// Polls once per second for at most SCAN_PERIOD rounds, about 10 seconds, and ends
			// sooner when the receiver sets the flag. The receiver runs on the main thread by
			// default, so the early exit only happens when this is called from another thread. An
			// interrupt skips the decrement, so that round is repeated.
			while (scanBluetoothFinished == false && timeout != 0) {
				try {
					Thread.sleep(1000);
					timeout--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(LOG_TAG, String.format("stop Le scanning after %d seconds ...",
					SCAN_PERIOD));
			// Cancels discovery whichever way the loop ended, and marks it finished.
			mBluetoothAdapter.cancelDiscovery();
			scanBluetoothFinished = true;

		} else {
			Log.d(LOG_TAG, "stop Le scanning ...");
			mBluetoothAdapter.cancelDiscovery();
		}

	}

	public static long connectDevice(String devName, long[] handle) {
		// The name is sent as bytes in the platform default charset, and on success the device
		// handle is written into handle[0].
		byte[] devNamebyte = devName.getBytes();
		long ret;
		ret = smartapi.SKF_ConnectDev(devNamebyte, handle);
		Log.d("smart--SKF_ConnectDev", "ret="+Long.toHexString(ret));
		// handle[0] is logged even when the connect failed, so it may still hold the caller's
		// initial value.
		Log.d(LOG_TAG, String.format("连接设备:%d", handle[0]));
		return ret;
	}

	public static long openApplication(long handle, String appName,
			long[] phApplication) {
		long ret;
		ret = smartapi.SKF_OpenApplication(handle, appName.getBytes(),
				phApplication);
		Log.d("smart--SKF_OpenApplication", Long.toHexString(ret));

		return ret;
	}

	public static long closeApplication(long phApplication) {
		long ret;
		ret = smartapi.SKF_CloseApplication(phApplication);
		Log.d("smart--closeApplication", Long.toHexString(ret));

		return ret;
	}

	private static void registeBluetoothrBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered under two filters; the single unregisterReceiver call in
		// unregisterBluetoothBroadcastReceiver removes both.
		context.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);
	}

	private static void unregisterBluetoothBroadcastReceiver() {
		context.unregisterReceiver(mReceiver);
	}

	private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The name fetched here is discarded; addDevice reads it again.
				device.getName();
				// The RSSI extra is read as a short and widened to int.
				zfnzSimKeyInterface.addDevice(device,
						intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Lets the waiting loop in scanLeDevice stop before its timeout.
				scanBluetoothFinished = true;
			}
		}
	};

	/**
	 * On success fills info and authAlgId[0] from the device record; on failure returns the code
	 * and leaves both untouched.
	 */
	public static long getDeviceInfo(long handle, final Device.DeviceInfo info,
			long[] authAlgId) {
		long ret;
		SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();

		ret = smartapi.SKF_GetDevInfo(handle, devInfo);
		Log.d("smart--SKF_GetDevInfo", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		String serialNum = new String(devInfo.SerialNumber);
		info.setSerialNumber(serialNum.trim());
		// Versions are built as "major.minor"; for example major 1 and minor 2 give "1.2".
		String firmversion = devInfo.FirmwareVersion.major + "."
				+ devInfo.FirmwareVersion.minor;
		info.setFirmwareVersion(firmversion);
		String hwversion = devInfo.HWVersion.major + "."
				+ devInfo.HWVersion.minor;
		info.setHardwareVersion(hwversion);
		// Unlike the serial number, the label is not trimmed, so any padding bytes in the device
		// field stay in the string.
		info.setLabel(new String(devInfo.Label));
		authAlgId[0] = devInfo.DevAuthAlgId;
		return ret;
	}

	public static long disConnect(long handle) {
		long ret;
		Log.d(LOG_TAG, String.format("断开连接开始,handle=%d", handle));
		ret = smartapi.SKF_DisConnectDev(handle);
		Log.d(LOG_TAG,
				String.format("断开连接完成,ret=%d, handle=%d", ret, handle));
		return ret;
	}

	public static long closApplication(long handle) {
		long ret;
		ret = smartapi.SKF_CloseApplication(handle);
		Log.d("smart--SKF_CloseApplication", Long.toHexString(ret));
		return ret;
	}

	public static String[] listContainers(long appHandle) {
		long ret;
		List<String> containerList = new ArrayList<String>();
		// Starts at 256 but is overwritten by the first call, which is passed a null buffer and
		// only reports the size needed.
		long[] containerlen = new long[2];
		containerlen[0] = 256;

		ret = smartapi.SKF_EnumContainer(appHandle, null, containerlen);
		Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
		if (ret != 0) {
			return new String[0];
		}

		Log.d("smart--SKF_EnumContainer len is ",
				Long.toHexString(containerlen[0]));
		byte[] cntrSplit = new byte[64];
		if (containerlen[0] != 0) {
			byte[] tmpData = new byte[(int) containerlen[0]];
			ret = smartapi.SKF_EnumContainer(appHandle, tmpData, containerlen);
			Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
			if (ret != 0) {
				return new String[0];
			}
			// The device returns names as a list, each ending in a 0 byte, with an extra 0 byte
			// after the last name; two 0 bytes at the start mean the list is empty.
			if (tmpData[0] == 0 && tmpData[1] == 0) {
				return new String[0];
			}
			long _tmplen = containerlen[0];
			int tmpCount = 0;
			// This counting pass only decides whether any separator exists; the count itself isn't
			// used further.
			for (int i = 0; i < (int) containerlen[0]; i++) {
				if (tmpData[i] == 0) {
					tmpCount++;
					if (tmpData[i + 1] == 0) {
						break;
					}
				}
			}
			if (tmpCount == 0) {
				return new String[0];
			}

			int startpos = 0;
			int endpos = 0;
			// Cuts the list at each 0 byte and stops at the double 0. For example "ab\0cd\0\0"
			// gives "ab" (bytes 0 to 1), then "cd" (bytes 3 to 4), and the break fires at byte 6.
			// Each name is staged through the 64-byte cntrSplit buffer, so it has to fit in 64
			// bytes.
			for (int i = 0; i < (int) _tmplen; i++) {
				if (tmpData[i] == 0) {
					endpos = i;
					int len = endpos - startpos;
					System.arraycopy(tmpData, startpos, cntrSplit, 0, len);
					startpos = endpos + 1;
					if (len != 0)
						containerList.add(new String(cntrSplit, 0, len));
					if (tmpData[startpos] == 0) {
						break;
					}
				}
			}
		}
		String[] list = containerList.toArray(new String[containerList.size()]);
		return list;
	}

	public static long openContainer(long applicatinHandle,
			String containerName, long[] containerHandle) {
		long ret;
		ret = smartapi.SKF_OpenContainer(applicatinHandle,
				containerName.getBytes(), containerHandle);
		Log.d("smart--SKF_OpenContainer", Long.toHexString(ret));
		return ret;
	}

	public static long closeContainer(long sm3Handle)
	{
		long ret;
		ret = smartapi.SKF_CloseContainer(sm3Handle);
		Log.d("smart--SKF_CloseContainer", Long.toHexString(ret));
		return ret;
	}
	/**
	 * A device error is returned as-is. A type the code doesn't know returns -1 and leaves alg[0]
	 * unchanged.
	 */
	public static long getContainerInfo(long containerHandle, String[] alg) {
		long ret;
		long[] type = new long[2];
		ret = smartapi.SKF_GetContainerType(containerHandle, type);
		Log.d("smart--SKF_GetContainerType", Long.toHexString(ret));
		if(ret!=0)
			return ret;
		if (type[0] == 1) {
			alg[0] = "RSA";
		} else if (type[0] == 2) {
			alg[0] = "SM2";
		} else
			return -1;
		return ret;
	}

	public static byte[] getCert(long containerHandle, int type, int index) {
		long ret = 0;

		// type 1 selects the signing certificate; any other value selects the other one.
		boolean isSignKey = true;
		if (type == 1)
			isSignKey = true;
		else
			isSignKey = false;

		byte[] tmpCert = new byte[4096];
		long[] keylen = new long[2];
		// The first call, with a null buffer, only reports the length in keylen[0]. The second
		// call fills the fixed 4096-byte tmpCert, and the result is trimmed to that length.
		ret = smartapi.SKF_ExportCertificate(containerHandle, isSignKey, null,
				keylen);
		Log.d("smart--SKF_ExportCertificate", Long.toHexString(ret));
		if (ret != 0) {
			return null;
		}
		Log.d("smart--SKF_ExportCertificate len is ",
				Long.toHexString(keylen[0]));
		ret = smartapi.SKF_ExportCertificate(containerHandle, isSignKey,
				tmpCert, keylen);
		Log.d("smart--SKF_ExportCertificate", Long.toHexString(ret));
		if (ret != 0) {
			return null;
		}
		byte[] output = new byte[(int) keylen[0]];
		System.arraycopy(tmpCert, 0, output, 0, (int) keylen[0]);
		return output;

	}

	public static void login(long handle, String password)
			throws LoginException, DeviceException {
		long ulAdminPIN = 1;
		long ret = 0;
		long[] pulRetryCount = { 0 };
		byte[] pwd = password.getBytes();
		// Verifies PIN type 1 against the device and gets back the number of retries left.
		ret = smartapi.SKF_VerifyPIN(handle, ulAdminPIN, pwd, pulRetryCount);
		Log.d("smart--SKF_VerifyPIN", Long.toHexString(ret));
		Log.d("smart--SKF_VerifyPIN pulRetryCount",
				Long.toHexString(pulRetryCount[0]));
		// Three particular device codes each get their own exception, one of them carrying the
		// retry count; any other non-zero code throws a plain LoginException.
		if (ret != 0)
		{
			if(ret==0x0A000025)
			{
				LoginException errorExcept = new LoginException();
				errorExcept.setDetailMessage("设备已锁定！");
				throw errorExcept;
			}else if(ret==0x0A000023)
			{
				LoginException errorExcept = new LoginException();
				errorExcept.setDetailMessage("设备已移除！");
				throw errorExcept;
			}else if(ret==0x0A000024)
			{
				PasswordWithRetryTimesException errorExcept = new PasswordWithRetryTimesException(
						(int) pulRetryCount[0]);
				throw errorExcept;
			}else
			{
				throw new LoginException();
			}
		}
	}

	public static long logout(long handle) throws DeviceException {
		long ret = 0;
		// A non-zero code throws, so when this returns, the value is always 0.
		ret = smartapi.SKF_ClearSecureState(handle);
		if (ret != 0)
			throw new DeviceException();

		return ret;
	}

	public static void ChangePin(long mHandle, String oldPassword,
			String newPassword) throws SetPasswordException, DeviceException {
		long ret = 0;
		long ulAdminPIN = 1;
		long[] pulRetryCount = { 0 };
		byte[] old_pin = oldPassword.getBytes();
		byte[] new_pin = newPassword.getBytes();
		ret = smartapi.SKF_ChangePIN(mHandle, ulAdminPIN, old_pin, new_pin,
				pulRetryCount);

		// Failure always throws SetPasswordException. A remaining retry count of 0 picks a fixed
		// message; otherwise the message is borrowed from a PasswordWithRetryTimesException built
		// with that count.
		if (ret != 0) {
			SetPasswordException errorExpect = new SetPasswordException();
			if(pulRetryCount[0] == 0x00)
			{
				errorExpect.setDetailMessage("设备已锁定！");
			}else
			{
				PasswordWithRetryTimesException exception = new PasswordWithRetryTimesException(
						(int) pulRetryCount[0]);
				errorExpect.setDetailMessage(exception.getDetailMessage());
			}
			
			throw errorExpect;
		}
	}

	public static byte[] genRandom(long handle, int randLen)
			throws DeviceException {
		// Asks the device for exactly randLen bytes and throws on any non-zero code instead of
		// returning part of a buffer.
		byte[] random = new byte[randLen];
		long ret = smartapi.SKF_GenRandom(handle, random, randLen);
		if (ret != 0)
			throw new DeviceException();
		return random;
	}

	public static long DeleteFile(long applicationHandle, String filename) {
		long ret;
		ret = smartapi.SKF_DeleteFile(applicationHandle, filename.getBytes());
		Log.d("smart--SKF_DeleteFile", Long.toHexString(ret));
		return ret;
	}

	public static long WriteFile(long applicationHandle, String filename,
			byte[] data, boolean bNotVisible) throws DeviceException {
		long ret = 0;
		long filesize = data.length;
		long readRights = 0x10;
		long writeRights = 0xFF;
		// 设置读写权限
		if (bNotVisible) {
			readRights = 0x10;
			writeRights = 0x10;
		} else {
			readRights = 0xFF;
			writeRights = 0xFF;
		}
		// The file is created at exactly data.length bytes, so the whole data fits in a single
		// write at offset 0.
		ret = smartapi.SKF_CreateFile(applicationHandle, filename.getBytes(),
				filesize, readRights, writeRights);
		if (ret != 0) {
			// For this one create error the existing file is deleted and created again. If the
			// delete fails, that code is returned; any other create error returns at once.
			if (ret == 0x0A00002F) {
				ret = smartapi.SKF_DeleteFile(applicationHandle,
						filename.getBytes());
				Log.d("smart--SKF_DeleteFile", Long.toHexString(ret));
				if (ret != 0) {
					return ret;
				}
				ret = smartapi.SKF_CreateFile(applicationHandle,
						filename.getBytes(), filesize, readRights, writeRights);
				Log.d("smart--SKF_CreateFile", Long.toHexString(ret));
			} else {
				return ret;
			}
		}
		long offset = 0;
		ret = smartapi.SKF_WriteFile(applicationHandle, filename.getBytes(),
				offset, data, data.length);
		Log.d("smart--SKF_WriteFile", Long.toHexString(ret));
		if (ret != 0)
			return ret;

		return ret;
	}

	public static long GetFileInfo(long applicationHandle, String fileName,
			long[] fileSize, long[] readRights, long[] writeRights) throws DeviceException {
		long ret;
		SmartCTCAPI.FILEATTRIBUTE fileattribute = new SmartCTCAPI.FILEATTRIBUTE();
		ret = smartapi.SKF_GetFileInfo(applicationHandle, fileName.getBytes(),
				fileattribute);
		// The output arrays are filled only on success; on failure they keep whatever the caller
		// passed in.
		if (ret != 0) {
			return ret;
		}
		fileSize[0] = fileattribute.FileSize;
		readRights[0] = fileattribute.ReadRights;
		writeRights[0] = fileattribute.WriteRights;
		return ret;
	}

	public static long ReadFile(long applicationHandle, String fileName,
			long offset, byte[] data) throws DeviceException {
		long ret;
		// The length array starts out holding offset and is passed to the device call along with
		// data.
		long[] length = new long[] { offset };
		ret = smartapi.SKF_ReadFile(applicationHandle, fileName.getBytes(), 0,
				offset, data, length);
		if (ret != 0) {
			return ret;
		}
		return ret;
	}

	public static long EnumFile(long applicationHandle,
			List<String> softfileNames) throws DeviceException {
		long ret;
		byte[] tmpSoftList = new byte[1024];
		long[] softListLen = new long[2];

		// As with the container list, the first call only reports the size, and the second fills a
		// fixed 1024-byte buffer with names separated by 0 bytes.
		ret = smartapi.SKF_EnumFiles(applicationHandle, null, softListLen);
		if (ret != 0) {
			return ret;
		}

		ret = smartapi.SKF_EnumFiles(applicationHandle, tmpSoftList,
				softListLen);
		// An empty list returns 0 and adds nothing to softfileNames.
		if (tmpSoftList[0] == 0 && tmpSoftList[1] == 0) {
			return 0;
		}
		long _tmplen = softListLen[0];
		int tmpCount = 0;
		for (int i = 0; i < (int) softListLen[0]; i++) {
			if (tmpSoftList[i] == 0) {
				tmpCount++;
				if (tmpSoftList[i + 1] == 0) {
					break;
				}
			}
		}
		if (tmpCount == 0) {
			return 0;
		}

		int startpos = 0;
		int endpos = 0;
		byte[] fileSplit = new byte[64];
		// Same split as in listContainers: each name goes through a 64-byte buffer and is appended
		// to the caller's list, so earlier entries are kept.
		for (int i = 0; i < (int) _tmplen; i++) {
			if (tmpSoftList[i] == 0) {
				endpos = i;
				int len = endpos - startpos;
				System.arraycopy(tmpSoftList, startpos, fileSplit, 0, len);
				startpos = endpos + 1;
				if (len != 0)
					softfileNames.add((new String(fileSplit, 0, len)));
				if (tmpSoftList[startpos] == 0) {
					break;
				}
			}
		}
		return ret;
	}

	public static long SM3DigestInit(long applicationHandle,byte[]pubkey,long []smhanle)
	{
		long ret = 0;
		SmartCTCAPI.ECCPUBLICKEYBLOB blob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		// pubkey must follow the 132-byte layout read by Byte2ECCPublickeyBlob.
		Byte2ECCPublickeyBlob(pubkey, blob);
		// A fixed 16-byte identifier is passed to the digest init together with the public key.
		String id = "1234567812345678";
		// The digest handle comes back in smhanle[0] and is then passed to SM3DigestUpdate and
		// SM3DigestFinal, in that order.
		ret = smartapi.SKF_DigestInit(applicationHandle, SGD_SM3, blob,id.getBytes(),id.getBytes().length,smhanle);
		return ret;
	}
	
	public static long SM3DigestUpdate(long sm3Handle,byte []sourcdata,long datalen)
	{
		long ret = 0;
		ret = smartapi.SKF_DigestUpdate(sm3Handle, sourcdata, datalen);
		return ret;
	}
	
	public static long SM3DigestFinal(long sm3Handle,byte[]hash,long[] hashlen)
	{
		long ret = 0;
		// hash receives the digest, and hashlen[0] its length.
		ret = smartapi.SKF_DigestFinal(sm3Handle, hash, hashlen);
		return ret;
	}
	
	public static byte[] Sign(long containerHandle, byte[] data, long datalen,
			String alg, int keylen) throws DeviceException, SignException {
		long ret = 0;
		byte[] signvalue = null;
		if ("RSA" == alg) {
			// The signature is written into a 256-byte buffer, and inoutputlen[0] gives the length
			// actually used.
			byte[] DerSigInt = new byte[256];
			long[] inoutputlen = new long[2];
			inoutputlen[0] = 256;

			// SHA-1 DigestInfo prefix followed by the hash value
			byte[] header = new byte[128];
			for (int i = 0; i < header.length; i++) {
				header[i] = 0;
			}
			header[0] = 0x30;
			header[1] = 0x21;
			header[2] = 0x30;
			header[3] = 0x09;
			header[4] = 0x06;
			header[5] = 0x05;
			header[6] = 0x2b;
			header[7] = 0x0e;
			header[8] = 0x03;
			header[9] = 0x02;
			header[10] = 0x1a;
			header[11] = 0x05;
			header[12] = 0x00;
			header[13] = 0x04;
			header[14] = 0x14;
			// The hash goes right after the 15 prefix bytes, so datalen can be at most 113 for the
			// 128-byte header. A 20-byte hash gives 35 bytes to sign.
			System.arraycopy(data, 0, header, 15, (int) datalen);
			ret = smartapi.SKF_RSASignData(containerHandle, header,
					(int) (15 + datalen), DerSigInt, inoutputlen);
			Log.e("smart--SKF_RSASignData", Long.toHexString(ret));
			if (ret != 0) {
				SignException errorInfo = new SignException();
				throw errorInfo;
			}

			signvalue = new byte[(int)inoutputlen[0]];
			System.arraycopy(DerSigInt,0,signvalue,0,(int)inoutputlen[0]);
		} else if ("SM2" == alg) {
			SmartCTCAPI.ECCSIGNATUREBLOB sigOut = new SmartCTCAPI.ECCSIGNATUREBLOB();
			ret = smartapi.SKF_ECCSignData(containerHandle, data, datalen,
					sigOut);
			Log.e("smart--SKF_ECCSignData", Long.toHexString(ret));
			if (ret != 0) {
				SignException errorInfo = new SignException();
				throw errorInfo;
			}
			// Takes the last keylen bytes of r and s. For example, with keylen 32 and 64-byte
			// fields, bytes 32 to 63 are used.
			byte[] SigR = new byte[keylen];
			byte[] SigS = new byte[keylen];
			System.arraycopy(sigOut.r, sigOut.r.length - keylen, SigR, 0,
					keylen);
			System.arraycopy(sigOut.s, sigOut.s.length - keylen, SigS, 0,
					keylen);
			// r and s become a DER SEQUENCE of two positive INTEGERs; the 1 passed to BigInteger
			// stops a high bit from being read as a sign.
			ASN1EncodableVector vect = new ASN1EncodableVector();
			vect.add(new DERInteger(new BigInteger(1, SigR)));
			vect.add(new DERInteger(new BigInteger(1, SigS)));
			DERSequence seq = new DERSequence(vect);
			signvalue = seq.getDEREncoded();
		}
		// If neither algorithm branch is taken, signvalue is still null and null is returned.
		return signvalue;
	}

	public static long ExportPublicKeyBlob(long containerHandle,
			String container, boolean exchange, byte[] publickey, long[] len)
			throws DeviceException {
		long ret;
		ret = smartapi
				.SKF_ExportPublicKey(containerHandle, exchange, publickey, len);
		return ret;
	}

	public static int byteToInt(byte[] b) {

		// Builds an int from four bytes, lowest byte first. For example {0x00, 0x01, 0x00, 0x00}
		// gives 256.
		return
		(b[0] << 0) + // 取最低8位数据
				(b[1] << 8) + // 取次低8位数据
				(b[2] << 16) + // 取次高8位数据
				(b[3] << 24); // 取最高8位数据
	}

	public static byte[] intToByte(int a) {
		// Reverses byteToInt: 256 becomes {0x00, 0x01, 0x00, 0x00}, lowest byte first.
		return new byte[] { (byte) ((a) & 0xFF), // 最低位
				(byte) ((a & 0xFF00) >> 8), (byte) ((a & 0xFF0000) >> 16), // 次高位
				(byte) ((a & 0xFF000000) >> 24), // 最高位
		};
	}

	public static long EccPublicEncrypt(long Handle, String alg, byte[] pubkey,
			long[] outlen, byte[] indata, int keylen,
			SmartCTCAPI.ECCCIPHERBLOB cipher) throws DeviceException {
		long ret;

		// Any alg other than the SM2 branch returns -1 without calling the device. outlen is never
		// written.
		if ("SM2" == alg) {
			SmartCTCAPI.ECCPUBLICKEYBLOB pubblob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
			Byte2ECCPublickeyBlob(pubkey, pubblob);
			ret = smartapi.SKF_ExtECCEncrypt(Handle, pubblob, indata, keylen,
					cipher);
			 Log.d("smart--SKF_ExtECCEncrypt", Long.toHexString(ret));
			 // The cipher fields are logged after the call whatever its code, so they must already
			 // be non-null for byte2hex.
			 Log.d("ECCCIPHERBLOB.X", byte2hex(cipher.XCoordinate));
			 Log.d("ECCCIPHERBLOB.Y", byte2hex(cipher.YCoordinate));
			 Log.d("ECCCIPHERBLOB.HASH", byte2hex(cipher.HASH));
			 Log.d("ECCCIPHERBLOB.CipherLen",
			 Long.toHexString(cipher.CipherLen));
			 Log.d("ECCCIPHERBLOB.Cipher", byte2hex(cipher.Cipher));
			return ret;
		} else {
			return -1;
		}
	}

	public static long RSAPublicEncrypt(long Handle, String alg,
			SmartCTCAPI.RSAPUBLICKEYBLOB pubkeyblob, byte[] indata, int keylen,
			byte[] outdata, long[] outlen) throws DeviceException {
		long ret;
		// Like EccPublicEncrypt, anything outside the RSA branch returns -1 and touches no output.
		if ("RSA" == alg) {
			ret = smartapi.SKF_ExtRSAPubKeyOperation(Handle, pubkeyblob,
					indata, keylen, outdata, outlen);
			Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
			return ret;
		} else {
			return -1;
		}

	}

	public static long ECCPrivateDecrypt(long containerHandle,
			SmartCTCAPI.ECCCIPHERBLOB vecipher, byte[] outputpinblock,
			long[] outlen) throws DeviceException {
		long ret = 0;
		// Every cipher field is logged before decrypting, so all of them must be set, or byte2hex
		// throws.
		Log.d("ECCCIPHERBLOB.X", byte2hex(vecipher.XCoordinate));
		Log.d("ECCCIPHERBLOB.Y", byte2hex(vecipher.YCoordinate));
		Log.d("ECCCIPHERBLOB.HASH", byte2hex(vecipher.HASH));
		Log.d("ECCCIPHERBLOB.CipherLen", Long.toHexString(vecipher.CipherLen));
		Log.d("ECCCIPHERBLOB.Cipher", byte2hex(vecipher.Cipher));
		// Passes the constant 1 ahead of the cipher blob; the plaintext goes into outputpinblock,
		// with its length in outlen[0].
		ret = smartapi.SKF_PrvKeyDecrypt(containerHandle,1, vecipher, outputpinblock,
				outlen);
		Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(ret));
		return ret;
	}

	public static long RSAPrivateDecrypt(long containerHandle,
			byte[] inputpinblock, long keylen, byte[] verifycode, long[] verifylen)
			throws DeviceException {
		long ret = 0;
		// Passes the constant 1 with the input block and keylen; the result goes into verifycode,
		// with its length in verifylen[0].
		ret = smartapi.SKF_RSADecrypt(containerHandle,1, inputpinblock, keylen,
				verifycode, verifylen);
		Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(ret));
		return ret;
	}

	public static int EncryptData(int algID, byte[] key, int keylen,
			int pad, byte[] iv, int ivlen, byte[] indata, int datalen,
			byte[] outdata, int[] outlength) throws DeviceException {

		// Returns the shared static ret field without touching any argument or the device.
		return ret;
	}

	public static int DecryptData(int algID, byte[] key, int keylen,
			int pad, byte[] iv, int ivlen, byte[] indata, int datalen,
			byte[] outdata, int[] outlength) throws DeviceException {

		// Same as EncryptData: only the static ret field is returned.
		return ret;
	}

	public static long SetSymmKey(long containerHandle, byte[] secretkey,
			long algID, long[] outkeyinput) {
		long ret;
		// The key handle to use in the SymCipher calls is returned in outkeyinput[0].
		ret = smartapi.SKF_SetSymmKey(containerHandle, secretkey, algID,
				outkeyinput);
		return ret;
	}

	public static long SymCipherInit(long containerHandle, long paddingtype,
			byte[] iv, boolean isencrypt) {
		long ret;
		SmartCTCAPI.BLOCKCIPHERPARAM par = new SmartCTCAPI.BLOCKCIPHERPARAM();

		par.PaddingType = paddingtype;
		// iv has to fit in par.IV, and IVLen records how many bytes were copied.
		System.arraycopy(iv, 0, par.IV, 0, iv.length);
		par.IVLen = iv.length;
		// Update and Final pick separate encrypt and decrypt functions by this same flag, so the
		// caller must pass the value used here to all three.
		if (isencrypt) {
			ret = smartapi.SKF_EncryptInit(containerHandle, par);
			Log.d("smart--SKF_EncryptInit", Long.toHexString(ret));
		} else {
			ret = smartapi.SKF_DecryptInit(containerHandle, par);
			Log.d("smart--SKF_EncryptInit", Long.toHexString(ret));
		}
		return ret;
	}

	public static long SymCipherUpdate(long CntrHandle, byte[] indata,
			long inlen, byte[] outdata, long[] outlen, boolean isencrypt) {
		long ret;
		if (isencrypt) {
			ret = smartapi.SKF_EncryptUpdate(CntrHandle, indata, inlen,
					outdata, outlen);
			Log.d("smart--SKF_EncryptUpdate", Long.toHexString(ret));
			return ret;
		} else {
			ret = smartapi.SKF_DecryptUpdate(CntrHandle, indata, inlen,
					outdata, outlen);
			Log.d("smart--SKF_DecryptUpdate", Long.toHexString(ret));
			return ret;
		}
	}

	public static long SymCipherFinal(long CntrHandle, byte[] outdata, long[] outlen, boolean isencrypt){
		long ret;
		if (isencrypt) {
			ret = smartapi.SKF_EncryptFinal(CntrHandle, outdata, outlen);
			Log.d("smart--SKF_EncryptFinal", Long.toHexString(ret));
			return ret;
		} else {
			ret = smartapi.SKF_DecryptFinal(CntrHandle, outdata, outlen);
			Log.d("smart--SKF_DecryptFinal", Long.toHexString(ret));
			return ret;
		}
	}
	private static String byte2hex(byte[] b) {// 二进制转字符串
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Each byte becomes two uppercase hex digits, with a leading zero where needed. For
			// example {0x0A, 0xFF} gives "0AFF".
			stmp = (Integer.toHexString(b[n] & 0xFF));
			if (stmp.length() == 1)
				hs += ("0" + stmp);
			else
				hs += stmp;
		}
		return hs.toUpperCase();
	}

	public static long ImportCertificate(long containerHandle, boolean isSign,
			byte[] cert) {
		long ret = 0;

		// The whole cert array is imported, with its own length.
		ret = smartapi.SKF_ImportCertificate(containerHandle, isSign, cert,
				cert.length);

		String s = new String(Base64.encode(cert));

		Log.d("smart--SKF_ImportCertificate", Long.toHexString(ret));
		return ret;
	}

	public static PublicKey rsa2publickey(SmartCTCAPI.RSAPUBLICKEYBLOB info) {
		PublicKey publicKey = null;
		// The modulus is read as an unsigned big-endian value, so a top bit set in the first byte
		// still gives a positive n.
		BigInteger modulus = new BigInteger(1, info.Modulus);// n
		BigInteger publicExponent = new BigInteger(info.PublicExponent);// e

		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus,
				publicExponent);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// If KeyFactory rejects the spec, the exception is printed and null is returned.
			publicKey = keyFactory.generatePublic(keySpec);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return publicKey;
	}

	public static PublicKey GenRSAKeyPair(long containerHandle, long bitlen) {
		long ret = 0;
		SmartCTCAPI.RSAPUBLICKEYBLOB blob = new SmartCTCAPI.RSAPUBLICKEYBLOB();

		ret = smartapi.SKF_GenRSAKeyPair(containerHandle, bitlen, blob);
		Log.d("smart--SKF_GenRSAKeyPair", Long.toHexString(ret));
		if (ret != 0) {
			return null;
		}

		// Zeroes the leading bytes of the 256-byte modulus field that the key size doesn't use.
		// For 1024 bits that is 256 - 128 = 128 bytes; for 2048 bits it is none.
		for (int i = 0; i < (0x100 - bitlen / 8); i++) {
			blob.Modulus[i] = 0;
		}

		PublicKey publicKey = null;
		publicKey = rsa2publickey(blob);

		return publicKey;
	}

	public static byte[] GenECCKeyPair(long containerhandle, long futype,
			long keylen) {
		long ret;
		SmartCTCAPI.ECCPUBLICKEYBLOB pubKeyBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		// The key-pair algorithm is fixed by this constant, whatever futype and keylen hold.
		ret = smartapi.SKF_GenECCKeyPair(containerhandle, 0x00020100, pubKeyBlob);
		Log.d("smart--SKF_GenECCKeyPair", Long.toHexString(ret));
		if (ret != 0) {
			return null;
		}
		// Packs the key as the 4-byte bit length (lowest byte first), then 64-byte X and 64-byte
		// Y, 132 bytes in all, the same layout that Byte2ECCPublickeyBlob reads back.
		byte[] pubKey = new byte[132];
		System.arraycopy(intToByte((int) pubKeyBlob.BitLen), 0, pubKey, 0, 4);
		System.arraycopy(pubKeyBlob.XCoordinate, 0, pubKey, 4, 64);
		System.arraycopy(pubKeyBlob.YCoordinate, 0, pubKey, 64 + 4, 64);
		return pubKey;
	}
	
	public static long ImportWrappedRSAKeyPair(long containerhandle, long keypairId,
			byte[] wrappedKeyBlob, byte[] encryptedkey)
	{
		long ret;
		// Both buffers are passed whole, each with its own length.
		ret = smartapi.SKF_ImportRSAKeyPair(containerhandle, keypairId, wrappedKeyBlob, wrappedKeyBlob.length, encryptedkey, encryptedkey.length);
		Log.d("smart--SKF_ImportCertificate", Long.toHexString(ret));
		return ret;
	}

	public static long ImportRSAKeyPair(long devHandle, long containerhandle,
			byte[] p8) {
		long ret;
		long[] keylen = new long[2];
		// Keeps only the inner private-key DER from the PKCS#8 PrivateKeyInfo, which is what gets
		// encrypted below.
		byte[] p8Der = PrivateKeyInfo.getInstance(p8).getPrivateKey().getDEREncoded();
		// Gets the container's public key in the same way as the other calls: first the length
		// with a null buffer, then the bytes.
		ret = smartapi.SKF_ExportPublicKey(containerhandle, true, null, keylen);
		if (ret != 0)
			return ret;
		byte[] rsapub = new byte[(int) keylen[0]];
		ret = smartapi.SKF_ExportPublicKey(containerhandle, true, rsapub, keylen);
		if (ret != 0)
			return ret;
		SmartCTCAPI.RSAPUBLICKEYBLOB[] pubkeyblob = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
		Byte2RSAPublickeyBlob(rsapub, pubkeyblob);

		byte[] aESKey = new byte[16];
		SecureRandom r = new SecureRandom();
		r.nextBytes(aESKey);

		long[] encdatalen = new long[2];
		encdatalen[0] = 0;
		// The block is as long as the modulus: 256 bytes for a 2048-bit key.
		byte[] randomKey = new byte[(int) (pubkeyblob[0].BitLen / 8)];

		// PKCS#1 type 2 style block carrying the session key in its last 16 bytes
		for (int i = 0; i < randomKey.length; i++) {
			// nextInt(255) + 1 gives values from 1 to 255, so the filler bytes are never 0.
			randomKey[i] = (byte) (r.nextInt(255) + 1);
		}
		randomKey[0] = 0;
		randomKey[1] = 2;
		// With a 256-byte block, byte 239 is the 0 separator and bytes 240 to 255 carry the
		// session key.
		randomKey[randomKey.length - 17] = 0;
		System.arraycopy(aESKey, 0, randomKey, randomKey.length - 16, aESKey.length);
		// This call has a null output buffer and only reports the encrypted length in
		// encdatalen[0]; its input is not the block that is actually encrypted.
		ret = smartapi.SKF_ExtRSAPubKeyOperation(devHandle,
				pubkeyblob[0], aESKey, aESKey.length, null, encdatalen);
		Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		Log.e("smart--SKF_ExtRSAPubKeyOperation len is",
				Long.toHexString(encdatalen[0]));

		byte[] encData = new byte[(int) encdatalen[0]];
		ret = smartapi.SKF_ExtRSAPubKeyOperation(devHandle,
				pubkeyblob[0], randomKey, randomKey.length, encData, encdatalen);
		Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		long[] encKeyID = new long[2];
		// The same session key is loaded into the device so it can encrypt the private key. The
		// handle comes back in encKeyID[0] and is needed by the EncryptInit and Encrypt calls that
		// follow, in that order.
		ret = smartapi.SKF_SetSymmKey(devHandle, aESKey,
				0x00000401, encKeyID);
		Log.e("smart--SKF_SetSymmKey", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		SmartCTCAPI.BLOCKCIPHERPARAM pBSmartCTCAPIBlockCipherParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		pBSmartCTCAPIBlockCipherParam.PaddingType = 1;
		ret = smartapi.SKF_EncryptInit(encKeyID[0],
				pBSmartCTCAPIBlockCipherParam);
		Log.e("smart--SKF_EncryptInit", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		byte[] encC = new byte[4096];
		long[] encCLen = new long[2];
		encCLen[0] = 4096;
		// The encrypted private key must fit the 4096-byte encC, and encCLen[0] returns its real
		// length.
		ret = smartapi.SKF_Encrypt(encKeyID[0], p8Der,
				p8Der.length, encC, encCLen);
		Log.e("smart--SKF_Encrypt", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		// Imports the RSA-wrapped session key together with the private key it encrypted.
		ret = smartapi.SKF_ImportRSAKeyPair(containerhandle, 0x00000401,
				encData, encdatalen[0], encC, encCLen[0]);
		Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		return ret;
	}

	public static void Byte2RSAPublickeyBlob(byte[] pub,
			SmartCTCAPI.RSAPUBLICKEYBLOB[] pubblob) {
		pubblob[0] = new SmartCTCAPI.RSAPUBLICKEYBLOB();
		// Reads pub as a 4-byte AlgID, a 4-byte BitLen, a 256-byte modulus and a 4-byte exponent,
		// which needs at least 268 bytes.
		pubblob[0].AlgID = byteToInt(pub);

		byte[] tmp = new byte[4];
		System.arraycopy(pub, 4, tmp, 0, 4);
		pubblob[0].BitLen = byteToInt(tmp);

		pubblob[0].Modulus = new byte[256];
		pubblob[0].PublicExponent = new byte[4];
		System.arraycopy(pub, 8, pubblob[0].Modulus, 0, 256);
		System.arraycopy(pub, 8 + 256, pubblob[0].PublicExponent, 0, 4);
	}

	public static long ImportWrappedECCKeyPair(long containerhandle,
			long futype, byte[] blob, byte[] encprivate, byte[] pub) {
		long ret;

		// blob layout: X(64) | Y(64) | HASH(32) | CipherLen(4) | Cipher
		SmartCTCAPI.ECCCIPHERBLOB encECC = new SmartCTCAPI.ECCCIPHERBLOB();
		encECC.XCoordinate = new byte[64];
		System.arraycopy(blob, 0, encECC.XCoordinate, 0, 64);

		encECC.YCoordinate = new byte[64];
		System.arraycopy(blob, 64, encECC.YCoordinate, 0, 64);

		encECC.HASH = new byte[32];
		System.arraycopy(blob, 128, encECC.HASH, 0, 32);

		byte[] len = new byte[4];
		System.arraycopy(blob, 160, len, 0, 4);
		// CipherLen is read lowest byte first, and blob must hold at least 164 + CipherLen bytes.
		// For example, length bytes 10 00 00 00 give 16, so 180 bytes are needed.
		encECC.CipherLen = byteToInt(len);
		encECC.Cipher = new byte[(int) encECC.CipherLen];
		System.arraycopy(blob, 164,
				encECC.Cipher, 0, (int) encECC.CipherLen);

		SmartCTCAPI.ECCPUBLICKEYBLOB PubKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		// pub must use the 132-byte layout read by Byte2ECCPublickeyBlob.
		Byte2ECCPublickeyBlob(pub, PubKey);

		SmartCTCAPI.ENVELOPEDKEYBLOB env = new SmartCTCAPI.ENVELOPEDKEYBLOB();
		env.Version = 0x00000001;
		// The caller's futype becomes the symmetric algorithm id of the envelope, with a fixed
		// version of 1 and a bit size of 128.
		env.ulSymmAlgID = futype;
		env.ulBits = 128;
		env.cbEncryptedPriKey = encprivate;
		env.PubKey = PubKey;
		env.ECCCipherBlob = encECC;

		ret = smartapi.SKF_ImportECCKeyPair(containerhandle, env);

		Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(ret));
		return ret;
	}

	public static long ImportECCKeyPair(long devHandle, long containerhandle,
			byte[] pub, byte[] prip) {
		long ret;
		long[] keylen = new long[2];
		ret = smartapi.SKF_ExportPublicKey(containerhandle, true, null, keylen);
		if (ret != 0)
			return ret;
		byte[] eccpub = new byte[(int) keylen[0]];
		ret = smartapi.SKF_ExportPublicKey(containerhandle, true, eccpub,
				keylen);
		if (ret != 0)
			return ret;

		SmartCTCAPI.ECCPUBLICKEYBLOB pubKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		Byte2ECCPublickeyBlob(eccpub, pubKey);

		byte[] aESKey = new byte[16];
		SecureRandom r = new SecureRandom();
		r.nextBytes(aESKey);

		SmartCTCAPI.ECCCIPHERBLOB ECCENC = new SmartCTCAPI.ECCCIPHERBLOB();
		// The session key is encrypted under the container's own public key, and the resulting
		// ECCENC goes into the envelope below. This call's code is only logged before the next
		// step.
		ret = smartapi.SKF_ExtECCEncrypt(devHandle, pubKey, aESKey,
				aESKey.length, ECCENC);
		Log.e("smart--SKF_ExtECCEncrypt", Long.toHexString(ret));

		long[] encKeyID = new long[2];
		ret = smartapi.SKF_SetSymmKey(devHandle, aESKey,
				0x00000401, encKeyID);
		Log.e("smart--SKF_SetSymmKey", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		SmartCTCAPI.BLOCKCIPHERPARAM pBSmartCTCAPIBlockCipherParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		pBSmartCTCAPIBlockCipherParam.PaddingType = 1;
		ret = smartapi.SKF_EncryptInit(encKeyID[0],
				pBSmartCTCAPIBlockCipherParam);
		Log.e("smart--SKF_EncryptInit", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		byte[] encKey = new byte[1024];
		long[] encKeyLen = new long[2];
		encKeyLen[0] = 1024;

		SmartCTCAPI.ECCPRIVATEKEYBLOB privatekey = new SmartCTCAPI.ECCPRIVATEKEYBLOB();
		// prip is read as a 4-byte bit length followed by 64 private-key bytes, so it needs at
		// least 68 bytes.
		privatekey.BitLen = byteToInt(prip);
		privatekey.PrivateKey = new byte[64];
		System.arraycopy(prip, 4, privatekey.PrivateKey, 0, 64);
		ret = smartapi.SKF_Encrypt(encKeyID[0],
				privatekey.PrivateKey, privatekey.PrivateKey.length, encKey,
				encKeyLen);
		Log.e("smart--SKF_Encrypt", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		SmartCTCAPI.ECCPUBLICKEYBLOB pubKey1 = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		Byte2ECCPublickeyBlob(pub, pubKey1);

		SmartCTCAPI.ENVELOPEDKEYBLOB envelopedkeyblob1 = new SmartCTCAPI.ENVELOPEDKEYBLOB();
		envelopedkeyblob1.Version = 0x00000001;
		envelopedkeyblob1.ulSymmAlgID = 0x00000401;
		envelopedkeyblob1.ulBits = 256;
		// Only the encKeyLen[0] bytes the device reported are copied out of the 1024-byte buffer.
		envelopedkeyblob1.cbEncryptedPriKey = new byte[(int) encKeyLen[0]];
		System.arraycopy(encKey, 0, envelopedkeyblob1.cbEncryptedPriKey, 0,
				(int) encKeyLen[0]);
		envelopedkeyblob1.PubKey = pubKey1;
		envelopedkeyblob1.ECCCipherBlob = ECCENC;
		ret = smartapi.SKF_ImportECCKeyPair(containerhandle, envelopedkeyblob1);
		Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(ret));
		return ret;
	}

	public static void Byte2ECCPublickeyBlob(byte[] pub,
			SmartCTCAPI.ECCPUBLICKEYBLOB pubBlob) {
		// Reads pub as a 4-byte bit length (lowest byte first), then 64-byte X and 64-byte Y,
		// which needs at least 132 bytes.
		pubBlob.BitLen = byteToInt(pub);
		int Bytelen = (int) pubBlob.BitLen / 8;

		pubBlob.XCoordinate = new byte[64];
		pubBlob.YCoordinate = new byte[64];
		System.arraycopy(pub, 4, pubBlob.XCoordinate, 0, 64);
		System.arraycopy(pub, 64 + 4,
				pubBlob.YCoordinate, 0, 64);
	}

	public static long CreateContainer(long applicationHandle,
			String container, long[] containerHandle) {
		long ret = 0;

		// On success the new container's handle is written into containerHandle[0].
		ret = smartapi.SKF_CreateContainer(applicationHandle,
				container.getBytes(), containerHandle);
		Log.d("smart--SKF_CreateContainer", Long.toHexString(ret));
		return ret;
	}

	public static long DeleteContainer(long applicationHandle, String container) {
		long ret = 0;
		ret = smartapi.SKF_DeleteContainer(applicationHandle,
				container.getBytes());
		Log.d("smart--SKF_DeleteContainer", Long.toHexString(ret));
		return ret;
	}

	public static long initPassword(long applicationHandle, byte[] devicaInfo,
			String password) {

		// The 20-byte SHA-1 of devicaInfo encodes to 28 Base64 characters. The last 6, characters
		// 22 to 27, become the PIN verified below.
		SHA1Digest shaDigest = new SHA1Digest();
		shaDigest.update(devicaInfo, 0, devicaInfo.length);
		byte[] shaBytes = new byte[shaDigest.getDigestSize()];
		shaDigest.doFinal(shaBytes, 0);

		byte[] base64 = Base64.encode(shaBytes);

		byte[] secretpwd = new byte[6];
		System.arraycopy(base64, base64.length - 6, secretpwd, 0, 6);

		long[] retry = new long[1];
		// verifypin
		long ret = smartapi.SKF_VerifyPIN(applicationHandle, 0, secretpwd,
				retry);
		if (ret != 0) {
			return ret;
		}

		// unblockpin
		ret = smartapi.SKF_UnblockPIN(applicationHandle, secretpwd, password.getBytes(),
				retry);
		return ret;
	}

	public static long Format(long mHandle, byte[] appName, long[] rootInfo,
			String defaultPwd, byte[] devicaInfo, long deviceLen) {
		long ret = 0;

		// Derives secretpwd in the same way as initPassword, and also takes the first 16 Base64
		// characters as the key for the step below.
		SHA1Digest shaDigest = new SHA1Digest();
		shaDigest.update(devicaInfo, 0, devicaInfo.length);
		byte[] shaBytes = new byte[shaDigest.getDigestSize()];
		shaDigest.doFinal(shaBytes, 0);

		byte[] base64 = Base64.encode(shaBytes);

		byte[] secretpwd = new byte[6];
		System.arraycopy(base64, base64.length - 6, secretpwd, 0, 6);
		byte[] des = new byte[16];
		System.arraycopy(base64, 0, des, 0, 16);
		SmartCTCAPI.BLOCKCIPHERPARAM desPar = new SmartCTCAPI.BLOCKCIPHERPARAM();
		byte[] random = new byte[16];
		byte[] icRandom = new byte[16];
		long[] length = new long[2];
		length[0] = 16;

		// Asks for 8 random bytes into a 16-byte buffer, so bytes 8 to 15 stay 0 while all 16 are
		// processed.
		ret = smartapi.SKF_GenRandom(mHandle, random, 8);
		Log.e("smart--SKF_GenRandom", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		AlgSoftImp softSm4 = new AlgSoftImp();
		// icRandom is filled by the software routine from the des key and the random block, and
		// then sent to SKF_DevAuth.
		softSm4.sm4_encrypt(des, random, 16, icRandom);
		ret = smartapi.SKF_DevAuth(mHandle, icRandom, length[0]);
		Log.e("smart--SKF_DevAuth", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		// The order matters: device authentication, then deleting the old application, then
		// creating a new one. Each step returns its code as soon as it fails, so a failed create
		// leaves no application.
		ret = smartapi.SKF_DeleteApplication(mHandle, appName);
		Log.e("smart--SKF_DeleteApplication", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}
		// The new application gets the derived secretpwd and a fixed "123456" as its two PINs;
		// rootInfo is passed through to the device call.
		ret = smartapi.SKF_CreateApplication(mHandle, appName, secretpwd,
				(byte) 0x06, "123456".getBytes(), (byte) 0x0a, (byte) 0x10,
				rootInfo);
		Log.e("smart--SKF_CreateApplication", Long.toHexString(ret));
		if (ret != 0) {
			return ret;
		}

		return ret;
	}
}
