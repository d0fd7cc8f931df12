/*
 * Drives one zfsim-key device through zfSimKeyInterface. open connects to the device address and
 * opens the configured application, and the resulting hDev and hApp handles feed every later
 * device call; close logs out, closes the tracked containers, then releases the application and
 * the connection. The login state and the cached PIN are shared by login, logout and setPassword,
 * and file writes and container changes log in first. Symmetric keys exist only in an in-memory
 * map filled with device random bytes. Files and containers live on the device, and container
 * creation and deletion always use one fixed container name.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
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
import com.longmai.security.plugin.SOF_DeviceLib;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class DeviceZfsim extends DeviceBase {

	static final int MaxObjectCount = 128;

	/**
	 * PIN from the last successful login or setPassword. The no-argument login reuses it, and
	 * logout clears it to null.
	 */
	private String pin;

	/**
	 * Connection handle; isOpened treats any nonzero value as open, so it must be reset to 0
	 * whenever the connection is dropped.
	 */
	private long hDev = 0L;
	/**
	 * Application handle from open or format, passed to login, file and container calls; getRandom
	 * alone uses hDev instead.
	 */
	public long hApp = 0L;

	private String serialNumber = "";
	private String version = "";
	/**
	 * Filled by getDeviceInfo during open; only element 0 is later read, as an argument to Format.
	 */
	private long[] devAuthAlgId = new long[2];

	private boolean isLogined = false;
	private String devAddress;

	/**
	 * Symmetric keys by name, held only in this object; nothing here writes them to the device.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
	private String appName;

	// 设备上只使用这一个容器
	private final String DEFAULT_CONTAINER = "KOAL_ECC";

	/**
	 * No device call happens here; the device stays closed until open or login.
	 */
	public DeviceZfsim(Provider provider, String devAddress, String appName) {
		super(provider);
		this.devAddress = devAddress;
		this.appName = appName;
	}

	private String getKeyTag() {
		return getName();
	}

	public long getDeviceHandle() {
		return hDev;
	}

	/**
	 * Combines config names with the serial number and version cached by open, so it only works
	 * after open. The same version string is reported as both hardware and firmware version, and
	 * any failure, including a closed device, becomes a DeviceException.
	 */
	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();

			DeviceInfo di = new DeviceInfo();
			di.setDeviceName(this.getProvider().getConfig().getDeviceName());
			di.setType("zfsim-key");
			di.setSubType(this.getProvider().getConfig().getName());
			di.setLabel(di.getDeviceName());
			di.setManufacturerID("tellafen");
			di.setMinPinLen(4);
			di.setMaxPinLen(32);
			di.setSerialNumber(serialNumber);
			di.setHardwareVersion(version);
			di.setFirmwareVersion(version);
			di.setManufacturerID("zfsim");
			return di;
		} catch (Exception e) {
			LogUtil.error("获取设备信息失败", e.getMessage());
			throw new DeviceException(e);
		}

	}

	/**
	 * Calling it again is a no-op while hDev is nonzero. The order is connect, read device info,
	 * open application, because both later steps need hDev.
	 */
	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		if (this.isOpened())
			return;

		try {
			// 连接设备，获取设备句柄
			long[] lHandle = new long[2];
			if (0 != zfSimKeyInterface.connectDevice(this.devAddress, lHandle)) {
				throw new DeviceOpenException();
			}
			// hDev is set before the application is opened; if a later step fails, the connection
			// is released and hDev is reset to 0.
			hDev = lHandle[0];

			// 获得设备信息
			Device.DeviceInfo devInfo = new Device.DeviceInfo();
			zfSimKeyInterface.getDeviceInfo(hDev, devInfo, devAuthAlgId);
			this.serialNumber = devInfo.getSerialNumber();
			this.version = devInfo.getHardwareVersion();

			long[] appHandle = new long[2];
			if (0 != zfSimKeyInterface.openApplication(hDev, this.appName,
					appHandle))
				throw new DeviceOpenException();
			hApp = appHandle[0];

		} catch (Exception ex) {
			if (hDev != 0L) {
				try {
					zfSimKeyInterface.disConnect(hDev);
				} catch (Exception ignore) {
				}
				hDev = 0L;
				hApp = 0L;
			}
			LogUtil.error(this.devAddress, "connect failed");
			throw new DeviceOpenException(ex);
		}
	}
	

	@Override
	public boolean isOpened() {
		return hDev != 0l;
	}

	/**
	 * Logout runs first, while hApp is still valid. If a device call throws, the error is only
	 * logged and the handles after that point keep their values.
	 */
	@Override
	public void close() {
		logout();
		if (isOpened()) {
			try {

				finalizeContainers();

				zfSimKeyInterface.closApplication(hApp);
				hApp = 0;

				// 断开连接
				zfSimKeyInterface.disConnect(hDev);
				hDev = 0L;
			} catch (Exception ex) {
				LogUtil.error(getKeyTag(), "断开连接失败，错误码");
			}
		}
	}

	/**
	 * Falls back to getDefaultLogin when no PIN has been cached yet, for example before the first
	 * login.
	 */
	@Override
	public void login() throws LoginException, ConnectionException {
		String l = pin;
		if (l == null) {
			login(getDefaultLogin());
		} else
			login(l);
	}

	/**
	 * Returns at once if already logged in, even when a different PIN is given. Opens the device
	 * on demand, and sets the login flag and cached PIN only after the device login call returns
	 * without throwing.
	 */
	@Override
	public void login(String pin) throws LoginException, ConnectionException {

		try {
			if (isLogined())
				return;

			if (!this.isOpened()) {
				try {
					open();
				} catch (ConnectionException dx) {
					throw dx;
				} catch (Exception ux) {
					throw new DeviceOpenException(ux);
				}
			}

			zfSimKeyInterface.login(hApp, pin);

			isLogined = true;
			this.pin = pin;

		} catch (ConnectionException e) {
			throw e;
		} catch (DeviceException e) {
			throw new LoginException(e);
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param oldPin
	 *            旧密码
	 * @param newPin
	 *            新密码
	 */
	@Override
	public void setPassword(String oldPin, String newPin)
			throws SetPasswordException, DeviceException,
			ConnectionException {
		// The PIN length is checked against the 4–32 range from getDeviceInfo before the device is
		// touched; for example, a 3-character newPin throws IllegalArgumentException.
		// login(oldPin) does nothing if a session already exists.
		this.checkDeviceOpened();
		DeviceInfo di = this.getDeviceInfo();
		if (newPin.length() < di.getMinPinLen()
				|| newPin.length() > di.getMaxPinLen())
			throw new IllegalArgumentException("密码长度不合法");
		try {
			login(oldPin);
			zfSimKeyInterface.ChangePin(hApp, oldPin, newPin);
			pin = newPin;
		} catch (DeviceException dx) {
			throw new SetPasswordException(dx);
		} catch (LoginException lx) {
			throw new SetPasswordException(lx);
		}
	}

	/**
	 * zfSimKeyInterface.xxxx返回为0说明是成功.
	 */
	@Override
	public void initPassword(String pin, String serialNumber)
			throws SetPasswordException, DeviceException {
		try {

			// Sends the device serial number cached by open as bytes, together with the
			// serialNumber argument; any nonzero result or exception ends as a
			// SetPasswordException without a cause.
			if (0 != zfSimKeyInterface.initPassword(hApp,
					this.serialNumber.getBytes(), serialNumber)) {
				throw new SetPasswordException();
			}

		} catch (Exception ex) {
			throw new SetPasswordException();
		}

	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	@Override
	public void logout() {
		// The flag and cached PIN are cleared even when the device logout call fails, so the next
		// login always calls the device again.
		if (!isLogined())
			return;
		try {
			zfSimKeyInterface.logout(hApp);
			LogUtil.debug(getKeyTag(), "logout success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "logout session failed");
		}

		isLogined = false;
		pin = null;
	}

	/**
	 * Maps code 1 to "RSA" and 2 to "SM2"; any other code gives an empty string.
	 */
	private String getContainerType(int[] p) {
		if (p[0] == 1)
			return "RSA";
		if (p[0] == 2)
			return "SM2";
		return "";

	}

	private Cert getCert(long hApplication, int width, int index)
			throws DeviceException {
		try {
			checkDeviceOpened();
			// A null result from the device means no certificate is present and is returned as
			// null rather than as an error.
			byte[] cert = zfSimKeyInterface.getCert(hApplication, width, index);
			if (cert == null)
				return null;
			Cert c = new CertImp(cert);
			return c;
		} catch (Exception x) {
			throw new DeviceException(x);
		}
	}

	/**
	 * Container objects handed out by listContainer and createContainer; finalizeContainers closes
	 * them all and empties the list.
	 */
	List<ContainerZfsim> containers = new ArrayList<ContainerZfsim>();

	void finalizeContainers() {
		for (ContainerZfsim c : containers) {
			c.close();
		}
		containers.clear();
	}

	/*
	 * 枚举应用中的容器, 并读取签名和加密证书及公钥.
	 */
	@Override
	public List<? extends Container> listContainer() throws DeviceException,
			ConnectionException {
		try {
			checkDeviceOpened();

			// Closing the previous results first means Container objects from an earlier call are
			// closed once this runs; the method returns this same shared list, not a copy.
			finalizeContainers();
			String[] strList = zfSimKeyInterface.listContainers(hApp);

			for (String containerName : strList) {

				String[] algId = new String[1];
				long[] hContainer = new long[1];
				long ret = zfSimKeyInterface.openContainer(hApp, containerName,
						hContainer);

				// A container whose info cannot be read is skipped, so the result can hold fewer
				// entries than the device lists.
				ret = zfSimKeyInterface.getContainerInfo(hContainer[0], algId);
				if (ret != 0 || ret != 0)
					continue;

				ContainerZfsim c = new ContainerZfsim(this, algId[0],
						containerName, hContainer[0]);

				// n[0] is 0, so the signing certificate is read at index 0, with the width
				// argument 1 selecting the signing side.
				int[] n = new int[1];
				// 签名部分

				Cert signCert = getCert(hContainer[0], 1, n[0]);
				if (signCert != null && signCert.isSignCert()) {
					X509Certificate x5 = signCert.getX509Certificate();
					c.setSignX509Cert(x5);
					PublicKey Pu = x5.getPublicKey();

					if (Pu instanceof JCERSAPublicKey) {
						c.setRSASignPubKey(Pu);
						// RSA key length is the modulus bit length, for example 2048; for EC keys
						// it is the field size of the X coordinate, for example 256.
						c.setKeyLen(true, ((JCERSAPublicKey) Pu).getModulus()
								.bitLength());
					} else if (Pu instanceof JCEECPublicKey) {
						JCEECPublicKey puKey = (JCEECPublicKey) Pu;
						c.setKeyLen(true, puKey.getQ().getX().getFieldSize());

						// Two-call pattern: the first export passes a null buffer so the device
						// reports the blob length in sLen[0], and the second call fills a buffer
						// of exactly that size.
						long[] sLen = new long[2];
						ret = zfSimKeyInterface.ExportPublicKeyBlob(
								hContainer[0], algId[0], true, null, sLen);
						if (ret != 0)
							throw new ContainerException();

						byte[] sByte = new byte[(int) sLen[0]];

						ret = zfSimKeyInterface.ExportPublicKeyBlob(
								hContainer[0], algId[0], true, sByte, sLen);
						if (ret != 0)
							throw new ContainerException();

						c.setSM2SignPubKey(sByte);
					}

				}
				int[] cryptIndex = new int[1];
				// 加密部分
				Cert cryptCert = getCert(hContainer[0], 0, cryptIndex[0]);
				if (cryptCert != null && cryptCert.isEncryptCert()) {
					X509Certificate x5 = cryptCert.getX509Certificate();
					c.setCryptX509Cert(x5);
					PublicKey Pu = x5.getPublicKey();
					if (Pu instanceof JCERSAPublicKey) {

						c.setRSACryptPubKey(Pu);
						c.setKeyLen(false, ((JCERSAPublicKey) Pu).getModulus()
								.bitLength());

					} else if (Pu instanceof JCEECPublicKey) {
						JCEECPublicKey puKey = (JCEECPublicKey) Pu;
						c.setKeyLen(false, puKey.getQ().getX().getFieldSize());
						long[] sLen = new long[2];
						ret = zfSimKeyInterface.ExportPublicKeyBlob(
								hContainer[0], algId[0], false, null, sLen);
						if (ret != 0)
							throw new ContainerException();

						byte[] sByte = new byte[(int) sLen[0]];

						ret = zfSimKeyInterface.ExportPublicKeyBlob(
								hContainer[0], algId[0], false, sByte, sLen);
						if (ret != 0)
							throw new ContainerException();

						c.setSM2CryptPubKey(sByte);
					}
				}
				containers.add(c);
			}
			return containers;

		} catch (CryptoException x) {
			throw new DeviceException(x);
		}

	}

	@Override
	public String[] supportSymCryptAlgs() {
		return new String[] { "DESede/ECB/NoPadding", "SSF33/ECB/NoPadding",
				"SSF33/CBC/NoPadding", "SSF33/CBC/PKCS5Padding",
				"SCB2/ECB/NoPadding", "SMS4/ECB/NoPadding",
				"SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding" };
	}

	@Override
	public SymCrypter createSymCrypter(String algorithm, boolean isEncrypt,
			SKey key, byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();
		try {
			// Only the raw key bytes are passed on; a null key makes the NullPointerException
			// surface as a SymCryptException.
			return new SymCrypterZfsim(this, algorithm, isEncrypt, key.getKey(),
					iv);
		} catch (Exception ex) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(ex);
		}
	}

	/**
	 * getKey throws KeyException for an unknown name, and that is swallowed here, so removing a
	 * missing key is a no-op.
	 */
	void deleteKeyIfExist(String keyname) throws DeviceException, KeyException {
		try {
			deleteKey(getKey(keyname));
		} catch (KeyException t) {
		}
	}

	/**
	 * Returns the key length in bytes and matches on the name prefix, so "SMS4/CBC/PKCS5Padding"
	 * gives 16 and "DESede/ECB/NoPadding" gives 24.
	 */
	private int getKeyLength(String algorithm)
			throws NoSuchAlgorithmException {
		if (algorithm.startsWith("DESede"))
			return 24;

		if (algorithm.startsWith("AES"))
			return 16;

		if (algorithm.startsWith("SSF33"))
			return 16;

		if (algorithm.startsWith("SCB2"))
			return 16;

		if (algorithm.startsWith("SMS4"))
			return 16;

		throw new NoSuchAlgorithmException("算法" + algorithm + "不支持");
	}

	@Override
	public SKey generateKey(String keyName, String algorithm)
			throws KeyException, DeviceException {
		checkDeviceOpened();
		// Any key with the same name is replaced, so generating twice under one name leaves only
		// the newer key.
		deleteKeyIfExist(keyName);
		try {
			// The key bytes come from the device random generator, so generation needs an open
			// device.
			byte[] key = getRandom(getKeyLength(algorithm));
			SKey skey = new SKey(keyName, key);
			keys.put(keyName, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception x) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(x);
		}
	}

	@Override
	public SKey importKey(String keyName, String algorithm, byte[] key)
			throws KeyException, DeviceException {
		checkDeviceOpened();
		// Like generateKey, an existing key with the same name is dropped first; the byte length
		// is not checked against the algorithm.
		deleteKeyIfExist(keyName);
		try {
			SKey skey = new SKey(keyName, key);
			keys.put(keyName, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception ex) {
			LogUtil.error(getKeyTag(), "createObject skey failed");
			throw new KeyException(ex);
		}
	}

	@Override
	public SKey getKey(String keyName) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {
			// A missing name throws a KeyException that the catch below wraps in another
			// KeyException.
			if (!keys.containsKey(keyName)) {
				LogUtil.debug(getKeyTag(), "can not find skey " + keyName);
				throw new KeyException();
			}
			return keys.get(keyName);
		} catch (Exception ex) {
			LogUtil.error(getKeyTag(), "find key " + keyName + " failed");
			throw new KeyException(ex);
		}
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		// A null key is ignored, which lets deleteKeyIfExist-style callers pass results through
		// without checks.
		if (key == null)
			return;
		try {
			keys.remove(key.getName());
			LogUtil.debug(getKeyTag(), "delete key " + key.getName()
					+ " success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete key " + key.getName()
					+ " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int len) throws DeviceException {
		try {
			checkDeviceOpened();
			return zfSimKeyInterface.genRandom(hDev, len);

		} catch (Exception ex) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(ex);
		}
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException,
			LoginException {
		checkDeviceOpened();
		try {

			// Two steps: GetFileInfo gives the file size, and a buffer of exactly that size is
			// then filled by ReadFile. Reading does not log in first.
			long[] fileSize = new long[1];
			long[] aduitCount = new long[1];
			long[] nameLen = new long[1];

			long ret = zfSimKeyInterface.GetFileInfo(hApp, name, fileSize,
					aduitCount, nameLen);
			if (ret != 0) {
				int err = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + err);
				// checkMessage throws a DeviceException for any nonzero code; the outer catch
				// turns that into a DataException.
				ErrorMessage.checkMessage(err, this);
				throw new DataException();
			}

			byte[] file = new byte[(int) fileSize[0]];
			ret = zfSimKeyInterface.ReadFile(hApp, name, fileSize[0], file);
			if (ret != 0)
				throw new DataException();
			return file;

		} catch (Exception ex) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(ex);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean isauth)
			throws DataException, DeviceException, LoginException,
			ConnectionException {
		checkDeviceOpened();
		login();

		// Deleting first gives overwrite behaviour; deleteData treats a missing file as success,
		// so a first write does not fail here.
		deleteData(name);
		try {
			boolean authen = isauth;
			// isauth is passed through to the device as the flag for the new file.
			long ret = zfSimKeyInterface.WriteFile(hApp, name, data, authen);
			if (ret != 0)
				throw new DataException();
			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException,
			LoginException, ConnectionException {
		checkDeviceOpened();
		login();
		try {
			long ret = zfSimKeyInterface.DeleteFile(hApp, name);
			// Because both codes count as success, writeData can call this unconditionally before
			// creating the file.
			if (ret == 0 || ret == 0x0A000031) // 删除文件成功或者文件不存在
				LogUtil.debug(getKeyTag(), "delete data success");
			else
				throw new DataException();

		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete data failed");
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();

			List<String> enumArray = new ArrayList<String>();
			long ret = zfSimKeyInterface.EnumFile(hApp, enumArray);

			if (ret != 0)
				throw new DataException();
			LogUtil.debug(getKeyTag(), "createObject data success");
			// An empty listing gives an empty array, not null.
			String[] x = new String[0];
			return enumArray.toArray(x);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String adminPin, String label)
			throws FormatDeviceException, DeviceException {
		try{
		checkDeviceOpened();
		
		long[] appHandle = new long[2];
		// Reformats using the configured application name, the given label, the serial number and
		// devAuthAlgId[0] cached by open; hApp then points at the newly created application.
		// Cached login state and the containers list are left unchanged.
		long ret = zfSimKeyInterface.Format(hDev, appName.getBytes(), appHandle, label,
				serialNumber.getBytes(), devAuthAlgId[0]);
		
		if (0 != ret) {
			throw new FormatDeviceException();
		}
		
		hApp = appHandle[0];
		}catch(Exception ex){
			throw new FormatDeviceException();
		}
	}

	@Override
	public Container createContainer(String containerName)
			throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login(); // 容器的创建与登入有关系

		// The containerName argument does not choose the device container; the device always gets
		// DEFAULT_CONTAINER.
		long[] hContainer = new long[2];
		String name = DEFAULT_CONTAINER; // 只处理这个容器名
		long ret = zfSimKeyInterface.CreateContainer(hApp, name,
				hContainer);
		
		// An error other than "already exists" triggers a format and one more create; if that
		// create also fails, ContainerException is thrown.
		if(ret!=0&&ret!=0x0A00002F) {
			format("",getDeviceInfo().getLabel());
			ret = zfSimKeyInterface.CreateContainer(hApp, name,
					hContainer);
			if (ret != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("创建容器失败");
				throw ex;
			}
		}
		
		// An existing container is deleted and created again, so whatever it held is discarded.
		// For example, a first create returning 0x0A00002F leads to a delete followed by one more
		// create.
		if (ret == 0x0A00002F)// 容器已经存在,则删除
		{
			ret = zfSimKeyInterface.DeleteContainer(hApp, name);
			if (ret != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("删除容器失败");
				throw ex;
			}
			ret = zfSimKeyInterface.CreateContainer(hApp, name,
					hContainer);

			if (ret != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("创建容器失败");
				throw ex;
			}
		}
		
		ContainerZfsim c = new ContainerZfsim(this, containerName,
				name, hContainer[0]);
		// Tracked so that close and the next listContainer close this object.
		containers.add(c);
		return c;
	}

	@Override
	public void deleteContainer(Container c) throws ContainerException,
			DeviceException, LoginException {
		checkDeviceOpened();
		login(); // 容器的删除与登入有关系

		// The passed container is ignored, and it stays in the containers list until that list is
		// closed.
		String containerName = DEFAULT_CONTAINER; // 只处理这个容器名
		long ret = zfSimKeyInterface.DeleteContainer(hApp, containerName);
		if (ret != 0) {
			ContainerException ex = new ContainerException();
			ex.setDetailMessage("删除容器失败");
			throw ex;
		}
	}

	/**
	 * These remaining members keep no state: the fingerprint flag always reads false, the
	 * password-store setters do nothing, and the getters return null or 0.
	 */
	@Override
	public boolean isFpOn() {
		return false;
	}

	@Override
	public void setFpon(boolean fpon) {

	}

	@Override
	public void setCryptPwd(String pwd) throws LoginException,
			ConnectionException {

	}

	@Override
	public void storePwd(String alias, String pwd) throws Exception {

	}

	@Override
	public String exportPwd(String alias) throws Exception {
		return null;

	}

	@Override
	public String getCryptPwd() {
		return null;
	}

	@Override
	public int getKeystoreVersion() {
		return 0;
	}

}
