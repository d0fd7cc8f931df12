/*
 * Wraps a hardware key, reached through the SOF_DeviceLib and SOF_AppLib plugin calls, as a
 * Device. open connects with devName and authCode, reads the label, serial number and version into
 * fixed buffers, and binds the application named appName; isOpened reports whether that handle is
 * non-null. Most operations start with checkDeviceOpened and, when they write, also call login. On
 * a non-zero SOF_* return they read SOF_GetLastError and pass it to ErrorMessage.checkMessage
 * before throwing their own exception. Symmetric keys are kept in the in-memory keys map, filled
 * from device random bytes, while files, containers and certificates live on the device.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;
import com.longmai.security.plugin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;
import org2.bouncycastle.util.encoders.Base64;

public class DeviceLmkj extends DeviceBase {
	// lmkj device name
	private String devName;
	// lmkj app name
	private String appName;
	/**
	 * Name of the container that createContainer and deleteContainer act on; it is set once by the
	 * constructor.
	 */
	private String containerName;
	/**
	 * Passed with devName to SOF_Connect, both in open and in format.
	 */
	private String authCode;
	
	/**
	 * Last PIN that logged in successfully or was set by setPassword. login() reuses it and falls
	 * back to the default login when it is null; logout clears it.
	 */
	private String pin;
	static final int MaxObjectCount = 128;
	/**
	 * SOF_GetDeviceInfo fills these three out-buffers, both in open and in format.
	 */
	private byte[] label = new byte[128];
	/**
	 * getDeviceInfo turns the whole 128-byte buffer into a String, so initPassword and format trim
	 * the result before hashing it.
	 */
	private byte[] serialNumber = new byte[128];
	/**
	 * One-element out-parameter; getDeviceInfo reports its single value as both the hardware and
	 * the firmware version.
	 */
	private int[] version = new int[1];
	/**
	 * Application handle. A non-null value means the device is opened, and every app.SOF_* call
	 * needs it.
	 */
	private SOF_AppLib app = null;
	private boolean isLogined = false;

	// 内存中的对称密钥，加解密等操作需要用到
	private Map<String, SKey> keys = new HashMap<String, SKey>();

	/**
	 * Only stores the connection parameters; the device is contacted later, in open.
	 */
	public DeviceLmkj(Provider provider, String devName, String authCode, String appName, String containerName) {
		super(provider);
		this.devName = devName;
		this.authCode = authCode;
		this.appName = appName;
		this.containerName = containerName;
	}

	/**
	 * Uses the device name from DeviceBase as the tag for log lines.
	 */
	private String getKeyTag() {
		return getName();
	}

	/**
	 * Opens on demand. It still throws when open returned without binding an application, for
	 * example when the application lookup failed.
	 */
	public SOF_AppLib GetApp() throws DeviceException {
		open();
		if (this.app == null) {
			throw new DeviceException("设备未连接", null);
		} else {
			return this.app;
		}
	}

	/**
	 * Built from the provider config plus the buffers that open read. The PIN range of 4 to 32
	 * characters is what setPassword enforces.
	 */
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			
			Device.DeviceInfo info = new Device.DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("lmkj-key");
			info.setSubType(getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
 
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);
			info.setSerialNumber(new String(serialNumber));
			info.setHardwareVersion(Integer.toString(version[0]));
			info.setFirmwareVersion(Integer.toString(version[0]));
			// Replaces the manufacturer ID set above, so this value is what callers see.
			info.setManufacturerID("LMKJ");
			return info;
		} catch(Exception e) {
			LogUtil.error("获取设备信息失败", e.getMessage());
			throw new DeviceException(e);
		}
	}

	/**
	 * Does nothing when an application handle is already bound.
	 */
	public void open() throws DeviceOpenException, ConnectionException {

		if (!isOpened()) {
			try {
				// open device
				int ret = SOF_DeviceLib.SOF_Connect(devName, authCode);

				// On a connect failure, checkMessage decides whether to throw. If it returns, open
				// also returns with app still null, so isOpened stays false.
				if (ret != 0) {
					int code = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(devName, "连接失败，错误码:" + code);
					ErrorMessage.checkMessage(code, this);
					return;
				}
				
				// 连接后空转一段时间
				long st = System.currentTimeMillis();
				// Idles briefly after connecting and before querying the device; the elapsed
				// milliseconds go to standard output.
				for (int i = 0; i < 100000; i++) {
					Thread.yield();
				}
				long end = System.currentTimeMillis();
				System.out.println("空转"+(end - st)+" 毫秒");

				// get device info
				ret = SOF_DeviceLib.SOF_GetDeviceInfo(label, serialNumber, version);
				// A device-info failure is logged but stops the connection only if checkMessage
				// throws; otherwise the application lookup still runs.
				if (ret != 0) {
					int code = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(devName, "获取设备信息失败，错误码:" + code);
					ErrorMessage.checkMessage(code, this);
				}

				// get app instance
				this.app = SOF_DeviceLib.SOF_GetInstance(this.appName);
				// Without an application the connection is dropped, so a later open starts again
				// from SOF_Connect. The ret tested below is the device-info result.
				if (this.app == null) {
					SOF_DeviceLib.SOF_Disconnect();
					if (ret != 0) {
						int code = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(devName, "连接失败，错误码:" + code);
						ErrorMessage.checkMessage(code, this);
					}
					LogUtil.error(devName, "连接失败错误码: " + SOF_DeviceLib.SOF_GetLastError());
					return;
				}

			} catch (ConnectionException e) {
				throw e;
			}
			catch (Exception e) {
				LogUtil.error(devName, "connect failed");
				throw new DeviceOpenException(e);
			}
		}

	}

	public boolean isOpened() {
		return app != null;
	}

	/**
	 * Only forgets local state. Unlike close, it makes no SOF_Disconnect call.
	 */
	public void disconnect() {
		this.app = null;
		isLogined = false;
	}

	@Override
	public void close() {

		logout();
		
		try {
			SOF_DeviceLib.SOF_Disconnect();
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "断开连接失败，错误码");
		}
		
		this.app = null;
	}

	@Override
	public String exportPwd(String filepath) throws Exception {
		return null;
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		String loginPin = null;
		// 首次登录，使用默认密码
		// 保存一次pin码后不再使用默认密码
		if (pin == null) {
			login(getDefaultLogin());
			return;
		} else {
			loginPin = pin;
		}
		login(loginPin);
	}

	/**
	 * Returns at once when already logged in, whatever PIN is passed, and opens the device lazily
	 * when needed.
	 */
	public void login(String pin) throws LoginException, ConnectionException {
		try {

			if (isLogined()) {
				return;
			}

			if (!isOpened()) {
				try {
					open();
				} catch (ConnectionException e) {
					throw e;
				} catch (Exception e) {
					throw new DeviceOpenException(e);
				}
			}

			int[] tryCounts = new int[1];
			int ret = this.app.SOF_Login(pin, tryCounts);

			if (ret != 0) {
				try {
					int code = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "登陆失败，错误码:" + code);
					ErrorMessage.checkMessage(code, this);
				} catch (ConnectionException e) {
					throw e;
				} catch (DeviceException e) {
					throw new DeviceException(e);
				}
				
			}

			// The PIN is recorded only after the login call, so a later login() reuses it.
			isLogined = true;
			this.pin = pin;
		} catch (ConnectionException e) {
			throw e;
		} catch (DeviceException e) {
			throw new LoginException(e);
		}
	}

	/**
	 * The length check runs before the device is touched. For example, "abc" has length 3, is
	 * below the minimum of 4, and raises IllegalArgumentException.
	 */
	public void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException {
		checkDeviceOpened();

		Device.DeviceInfo devInfo = getDeviceInfo();
		if (newPin.length() < devInfo.getMinPinLen() || newPin.length() > devInfo.getMaxPinLen()) {
			throw new IllegalArgumentException("密码长度不合法");
		}

		try {
			// 登录成功则可以修改密码：
			login(oldPin);
			int[] tryCounts = new int[1];
			// The device checks oldPin itself here, because login(oldPin) returns early when a
			// session already exists.
			int ret = this.app.SOF_ChanegPassWd(oldPin, newPin, tryCounts);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "登陆失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
			}
			// 修改成功后把新密码作为登录密码
			this.pin = newPin;
		} catch (DeviceException e) {
			throw new SetPasswordException(e);
		} catch (LoginException e) {
			throw new SetPasswordException(e);
		}
	}

	@Override
	public void setFpon(boolean on) {

	}

	/**
	 * Derives the unblock value the same way format derives its AdminPin: SHA-1 of the trimmed
	 * serial number, then Base64. The 20-byte digest encodes to 28 bytes, and the last 6 (indexes
	 * 22 to 27) become the string passed to SOF_UnblockPIN, which sets userPin.
	 */
	@Override
	public void initPassword(String adminPin, String userPin) throws SetPasswordException, DeviceException {
		
		SHA1Digest digest1 = new SHA1Digest();

		String ln = getDeviceInfo().getSerialNumber().trim();

		digest1.update(ln.getBytes(), 0, ln.getBytes().length);
		byte[] op = new byte[digest1.getDigestSize()];
		digest1.doFinal(op, 0);

		byte[] str = Base64.encode(op);
		byte[] ss = new byte[6];
		System.arraycopy(str, str.length - 6, ss, 0, 6);

		int[] tryCounts = new int[1];
		int ret = this.app.SOF_UnblockPIN(new String(ss), userPin, tryCounts);
		if (ret != 0) {
			int code = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "登出失败，错误码:" + code);
			try {
				ErrorMessage.checkMessage(code, this);
			} catch (LoginException e) {
				throw new SetPasswordException();
			}
		}

	}

	@Override
	public void setCryptPwd(String pwd) throws LoginException, ConnectionException {
		
	}

	@Override
	public boolean isFpOn() {
		return false;
	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	/**
	 * A no-op when not logged in. A failing SOF_Logout is only logged, and the session state is
	 * cleared in every case so that close can continue.
	 */
	@Override
	public void logout() {
		if (!isLogined()) {
			return;
		}

		try {
			int ret = this.app.SOF_Logout();
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "登出失败，错误码:" + code);
			}
			LogUtil.debug(getKeyTag(), "logout success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "logout session failed");
		}

		isLogined = false;
		pin = null;
	}

	@Override
	public void storePwd(String oldPwd, String newPwd) throws Exception {

	}

	@Override
	public String getCryptPwd() {
		return null;
	}

	@Override
	public int getKeystoreVersion() {
		return 0;
	}

	/**
	 * Maps the container type out-value: 1 gives "RSA", 2 gives "SM2", and anything else gives an
	 * empty string.
	 */
	private String getContainerType(int[] type) {
		if (type[0] == 1) {
			return "RSA";
		} else if (type[0] == 2) {
			return "SM2";
		}
		return "";
	}

	/**
	 * listContainer passes type 1 for the signing certificate and 0 for the exchange certificate.
	 * The certificate is read into a 4 KB buffer, and certLength gives how many bytes are real.
	 */
	private Cert getCert(String containerName, int type) throws DeviceException {
		try {
			checkDeviceOpened();

			byte[] cert = new byte[4 * 1024];
			int[] certLength = new int[1];
			int ret = app.SOF_ExportUserCert(containerName, type, cert, certLength);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取证书失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				// Yields null when checkMessage returns without throwing.
				return null;
			}

			// Only the first certLength bytes are copied, so the unused tail of the buffer never
			// reaches the certificate parser.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(cert, 0, certLength[0]);
			// cert to certImpl
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
				out.close();
				Cert certImpl = new CertImp(in);
				in.close();
				return certImpl;
			} catch (Exception e) {
				throw new CertException(e);
			}
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		try {
			checkDeviceOpened();

			List<Container> containerList = new ArrayList<Container>();

			List<String> containerNameList = new ArrayList<String>();
			int ret = this.app.SOF_EnumContainers(containerNameList);
			if (ret == 0) {

				for (int i = 0; i < containerNameList.size(); i++) {
					String name = containerNameList.get(i);
					int[] type = new int[1];
					int[] signKid = new int[1];
					int[] exchKid = new int[1];
					int[] isSignCertKey = new int[1];
					int[] isExchCertKey = new int[1];
					if (this.app.SOF_GetContainerInfo(name, type, signKid, exchKid, isSignCertKey, isExchCertKey) != 0) {
						int code = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(getKeyTag(), "枚举容器失败，错误码:" + code);
						ErrorMessage.checkMessage(code, this);
						continue;
					}
					ContainerLmkj ske = new ContainerLmkj(this, getContainerType(type), name);
					// For a signing certificate, the key length comes from the certificate's
					// public key. An RSA key gives its modulus bit length (a 2048-bit modulus
					// gives 2048); an EC key gives the field size of its X coordinate.
					if (isSignCertKey[0] == 1) {
						Cert signCert = getCert(name, 1);
						X509Certificate x509Cert = signCert.getX509Certificate();
						ske.setSignX509Cert(x509Cert);

						PublicKey pubKey = x509Cert.getPublicKey();
						if (pubKey instanceof JCERSAPublicKey) {
							ske.setRSASignPubKey(pubKey);
							ske.setKeyLen(true, ((JCERSAPublicKey) pubKey).getModulus().bitLength());
						} else if (pubKey instanceof JCEECPublicKey) {
							ske.setKeyLen(true, ((JCEECPublicKey) pubKey).getQ().getX().getFieldSize());
							// For EC keys, the raw public key blob is exported from the device
							// into a 132-byte buffer, and a failed export aborts the whole
							// listing.
							byte[] pubKeyValue = new byte[132];
							int pubKeyValueLen[] = new int[1];
							if (this.app.SOF_ExportPublicKeyBlob(name, 1, pubKeyValue, pubKeyValueLen) != 0) {
								throw new ContainerException();
							}
							ske.setSM2SignPubKey(pubKeyValue);
						}
					}
					// Mirrors the signing branch with type 0 and stores the results as the
					// exchange (crypt) certificate and key.
					if (isExchCertKey[0] == 1) {
						Cert exchCert = getCert(name, 0);
						X509Certificate x509Cert = exchCert.getX509Certificate();
						ske.setCryptX509Cert(x509Cert);

						PublicKey pubKey = x509Cert.getPublicKey();
						if (pubKey instanceof JCERSAPublicKey) {
							ske.setRSACryptPubKey(pubKey);
							ske.setKeyLen(false, ((JCERSAPublicKey) pubKey).getModulus().bitLength());
						} else if (pubKey instanceof JCEECPublicKey) {
							ske.setKeyLen(false, ((JCEECPublicKey) pubKey).getQ().getX().getFieldSize());
							byte[] pubKeyValue = new byte[132];
							int pubKeyValueLen[] = new int[1];
							if (this.app.SOF_ExportPublicKeyBlob(name, 0, pubKeyValue, pubKeyValueLen) != 0) {
								throw new ContainerException();
							}
							ske.setSM2CryptPubKey(pubKeyValue);
						}
					}
					containerList.add(ske);

				}
			}

			return containerList;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// Entries are algorithm/mode/padding strings, and getKeyLength sizes a key from the
		// algorithm prefix. A new array is returned on each call.
		String[] algoAry = new String[] { 
				"DES/ECB/NoPadding", 
				"DES/CBC/NoPadding", 
				"DES/CBC/PKCS5Padding",
				"DESede/ECB/NoPadding", 
				"DESede/CBC/NoPadding", 
				"DESede/CBC/PKCS5Padding",
				"AES/ECB/NoPadding", 
				"AES/CBC/NoPadding",  
				"AES/CBC/PKCS5Padding",
				"SSF33/ECB/NoPadding",
				"SSF33/CBC/NoPadding",
				"SSF33/CBC/PKCS5Padding",
				"SCB2/ECB/NoPadding",
				"SCB2/CBC/NoPadding",
				"SCB2/CBC/PKCS5Padding",
				"SMS4/ECB/NoPadding",
				"SMS4/CBC/NoPadding",
				"SMS4/CBC/PKCS5Padding"
		};

		return algoAry;
	}

	@Override
	public SymCrypter createSymCrypter(String algo, boolean isEnc, SKey key, byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();
		try {
			// Hands the raw key bytes from the SKey to SymCrypterLmkj, and any setup failure
			// becomes SymCryptException.
			return new SymCrypterLmkj(this, algo, isEnc, key.getKey(), iv);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	/**
	 * getKey throws KeyException for an unknown name. That exception is swallowed here, so
	 * replacing a missing key is not an error.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = getKey(name);
			deleteKey(key);
		} catch (KeyException e) {
		}
	}

	/**
	 * DESede is excluded from the first branch because "DESede" also starts with "DES". Key sizes
	 * are: DES 8 bytes, DESede 24 bytes, and the rest 16. For example, "DESede/CBC/PKCS5Padding"
	 * gives 24.
	 */
	private int getKeyLength(String algo) throws NoSuchAlgorithmException {
		if (algo.startsWith("DES") && !algo.startsWith("DESede")) {
			return 8;
		} else if (algo.startsWith("DESede")) {
			return 24;
		} else if (algo.startsWith("AES")) {
			return 16;
		} else if (algo.startsWith("SSF33")) {
			return 16;
		} else if (algo.startsWith("SCB2")) {
			return 16;
		} else if (algo.startsWith("SMS4")) {
			return 16;
		} else {
			throw new NoSuchAlgorithmException("算法" + algo + "不支持");
		}
	}

	/**
	 * Replaces any key with the same name, fills a new key with device random bytes of the
	 * algorithm's length, and keeps it only in the keys map. An unknown algorithm becomes
	 * KeyException.
	 */
	public SKey generateKey(String keyName, String algoName) throws KeyException, DeviceException {
		checkDeviceOpened();

		// 原来的存在则先删掉
		deleteKeyIfExist(keyName);

		// 生成对称密钥
		try {
			int keyLen = getKeyLength(algoName);
			byte[] key = getRandom(keyLen);
			SKey skey = new SKey(keyName, key);
			keys.put(keyName, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}
	}

	/**
	 * Stores the given bytes as they are, under keyName, after removing any earlier key; their
	 * length is not checked against algoName.
	 */
	@Override
	public SKey importKey(String keyName, String algoName, byte[] importKey) throws KeyException, DeviceException {
		checkDeviceOpened();

		deleteKeyIfExist(keyName);

		// 导入对称密钥
		try {
			SKey skey = new SKey(keyName, importKey);
			keys.put(keyName, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		}
	}

	/**
	 * An absent name raises KeyException, and the catch below wraps it in another KeyException.
	 */
	@Override
	public SKey getKey(String keyName) throws KeyException, DeviceException {

		checkDeviceOpened();

		try {
			if (!keys.containsKey(keyName)) {
				LogUtil.debug(getKeyTag(), "can not find skey " + keyName);
				throw new KeyException();
			}
			return keys.get(keyName);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find key " + keyName + " failed");
			throw new KeyException(e);
		}
	}

	/**
	 * A null key is ignored; removal is by name from the in-memory map.
	 */
	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();

		if (key == null) {
			return;
		}

		try {
			keys.remove(key.getName());
			LogUtil.debug(getKeyTag(), "delete key " + key.getName() + " success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete key " + key.getName() + " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			checkDeviceOpened();

			byte[] random = new byte[byteLen];
			int ret = SOF_DeviceLib.SOF_GenRandom(byteLen, random);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取随机数失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
			}
			return random;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	/**
	 * Asks the device for the file size, then reads the whole file from offset 0 into a buffer of
	 * exactly that size. Every failure, including the DataException thrown inside, is rewrapped as
	 * DataException.
	 */
	@Override
	public byte[] readData(String key) throws DataException, DeviceException, LoginException {
		checkDeviceOpened();

		try {
			int[] fileSize = new int[1];
			int[] start = new int[1];
			int[] end = new int[1];

			int ret = this.app.SOF_GetFileInfo(key, fileSize, start, end);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				throw new DataException();
			}

			byte[] buf = new byte[fileSize[0]];
			ret = this.app.SOF_ReadFile(key, 0, fileSize[0], buf);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "读文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				LogUtil.error(getKeyTag(), "读文件失败，错误码:" + SOF_DeviceLib.SOF_GetLastError());
				throw new DataException();
			}
			return buf;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find data " + key + " failed");
			throw new DataException(e);
		}
	}

	/**
	 * Logs in and deletes any existing file before creating a new one sized to data.length, then
	 * writes all of data from offset 0.
	 */
	@Override
	public void writeData(String key, byte[] data, boolean encrypt) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();

		login();

		deleteData(key);

		// encrypt selects 16 instead of 255, and the chosen value is passed as both flag arguments
		// of SOF_CreaterFile.
		int flag = 0;
		if(encrypt) {
			flag = 16;
		} else {
			flag = 255;
		}
		
		try {
			int ret = this.app.SOF_CreaterFile(key, data.length, flag, flag);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "创建文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				throw new DataException();
			}

			ret = this.app.SOF_WriteFile(key, 0, data, data.length);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "写文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				throw new DataException();
			}
			LogUtil.debug(getKeyTag(), "createObject data success");

		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String key) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();

		login();

		try {
			int ret = this.app.SOF_DeleteFile(key);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				// Any failure code other than 0x6A93 aborts with DataException. writeData relies
				// on this call returning normally before it creates the file.
				if (code != 0x6A93) {
					throw new DataException();
				}
			}
			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();

			List<String> list = new ArrayList<String>();
			int ret = this.app.SOF_EnumFiles(list);
			if (ret != 0) {
				int code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "枚举文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");

			String[] strArray = new String[0];
			strArray = list.toArray(strArray);
			return strArray;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String AdminPin, String label) throws FormatDeviceException, DeviceException {

		// 无论如何都清除所有应用
		int ret = SOF_DeviceLib.SOF_Connect(this.devName, this.authCode);
		if (ret != 0) {
			ret = SOF_DeviceLib.SOF_GetLastError();
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("连接设备异常 " + ret);
			throw ex;
		}

		ret = SOF_DeviceLib.SOF_GetDeviceInfo(this.label, this.serialNumber, this.version);
		if (ret != 0) {
			ret = SOF_DeviceLib.SOF_GetLastError();
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("获取设备信息异常 " + ret);
			throw ex;
		}

		// 对序列号做sha1和base64
		SHA1Digest digest1 = new SHA1Digest();
		String ln = new String(this.serialNumber).trim();
		digest1.update(ln.getBytes(), 0, ln.getBytes().length);
		byte[] op = new byte[digest1.getDigestSize()];
		digest1.doFinal(op, 0);

		// get auth code and AdminPin
		byte[] str = Base64.encode(op);

		byte[] ss = new byte[6]; // 用作AdminPin
		System.arraycopy(str, str.length - 6, ss, 0, 6);

		byte[] tt = new byte[16]; // 用作auth code
		System.arraycopy(str, 0, tt, 0, 16);

		String tmp1 = new String(ss);
		new String(tt);

		// 设备认证，先用默认授权码认证一下，认证成功就说明还没换过授权码
		ret = SOF_DeviceLib.SOF_DeviceAuth("1234567812345678".getBytes());
		if (ret != 0) {
			ret = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.info(getKeyTag(), "SOF_DeviceLib_LastError：" + ret);
			ret = SOF_DeviceLib.SOF_DeviceAuth(tt);
			if (ret != 0) {
				ret = SOF_DeviceLib.SOF_GetLastError();
				FormatDeviceException ex = new FormatDeviceException();
				ex.setDetailMessage("设备认证失败 " + ret);
				throw ex;
			}
		}

		// 枚举应用
		List<String> appNameList = new ArrayList<String>();

		ret = SOF_DeviceLib.SOF_EnumApplication(appNameList);

		if (ret != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("枚举设备失败");
			throw ex;
		}

		// 删除应用
		for (String name : appNameList) {
			// Deletion stops at the first application that cannot be removed, leaving any later
			// ones in place.
			ret = SOF_DeviceLib.SOF_DeleteApplication(name);
			if (ret != 0) {
				FormatDeviceException ex = new FormatDeviceException();
				ex.setDetailMessage("删除application：" + name + "失败");
				throw ex;
			}
		}

		// 设置标签
		if (!StringUtils.isEmpty(label) && SOF_DeviceLib.SOF_SetLabel(label.getBytes()) != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("设置设备标签失败");
			throw ex;
		}

		// 创建应用
		int ret1 = SOF_DeviceLib.SOF_CreateApplication(this.appName, tmp1, 10, "123456", 10, 255);
		if (ret1 != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("创建application失败");
			throw ex;
		}

	}


	@Override
	public Container createContainer(String keypairType) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();

		login();

		int ret = this.app.SOF_CreateContainer(containerName);
		if (ret != 0) {
			int code = SOF_DeviceLib.SOF_GetLastError();
			// On error code 0x6E02, the container is deleted and then recreated below. Any other
			// code formats the device, keeping its current label, before the same retry.
			if (code == 0x6E02) {
				ret = this.app.SOF_DeleteContainer(containerName);
				if (ret != 0) {
					code = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + code);
					ErrorMessage.checkMessage(code, this);
					throw new ContainerException();
				}
			} else {
				// 其他错误则格式化设备
				format("", getDeviceInfo().getLabel());
			}
			
			// 重建容器
			ret = this.app.SOF_CreateContainer(containerName);
			// A failure on the second creation attempt raises ContainerException.
			if (ret != 0) {
				code = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + code);
				ErrorMessage.checkMessage(code, this);
				throw new ContainerException();
			}
		}

		Container container = new ContainerLmkj(this,keypairType, containerName);
		return container;
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();

		login();

		int ret = this.app.SOF_DeleteContainer(containerName);
		if (ret != 0) {
			int code = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + code);
			ErrorMessage.checkMessage(code, this);
			throw new ContainerException();
		}
	}
}
