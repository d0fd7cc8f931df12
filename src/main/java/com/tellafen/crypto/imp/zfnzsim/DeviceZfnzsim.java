/*
 * Connects to a SIM key through static zfnzSimKeyInterface calls and exposes it as a Device. open
 * connects to devAddress, caches the serial number and version, and opens the application appName;
 * later calls work through the device handle hDev or the application handle hApp. login opens the
 * device on demand and remembers the PIN, and close logs out, closes container wrappers, then the
 * application, then the connection. Data files and containers live on the device, random bytes
 * come from it, but symmetric keys are kept only in an in-memory map.
 */
package com.tellafen.crypto.imp.zfnzsim;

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

public class DeviceZfnzsim extends DeviceBase {
	final static int MaxObjectCount = 128;
	
	/**
	 * Device handle from connectDevice; zero means not connected, which is all isOpened checks.
	 */
	private long hDev = 0;
	/**
	 * Application handle opened under hDev; format replaces it with the handle it returns, and
	 * close resets it to zero.
	 */
	public long hApp = 0;
	/**
	 * PIN from the last successful login or from setPassword; login() reuses it and logout clears
	 * it.
	 */
	private String pin;
		
	private String serialNumber = "";
	private String version = "";
	/**
	 * Filled by the device-info call in open; element 0 is passed to Format.
	 */
	private long[] devAuthAlgId = new long[2];
	private boolean isLogined = false;

	/**
	 * Fixed name used on the device by createContainer and deleteContainer, whatever container
	 * name the caller supplies.
	 */
	private final String DEFAULT_CONTAINER = "KOAL_ECC";
	
	private String devAddress;
	private String appName;
	
	/**
	 * Symmetric keys held only in this object, keyed by name; generateKey and importKey replace
	 * any entry with the same name.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
	/**
	 * Wrappers handed out by listContainer and createContainer; finalizeContainers closes them and
	 * empties the list.
	 */
	List<ContainerZfnzsim> containers = new ArrayList<ContainerZfnzsim>();
	
	private String getKeyTag()
	{
		return this.getName();
	}
	
	public DeviceZfnzsim(Provider provider, String devAddress, String appName) {
		super(provider);
		this.devAddress = devAddress;
		this.appName = appName;
	}
	
	public long getDeviceHandle()
	{
		return hDev;
	}

	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			DeviceInfo info = new DeviceInfo();
			info.setDeviceName(this.getProvider().getConfig().getDeviceName());
			info.setType("zfsim-key");
			info.setSubType(this.getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);
			info.setSerialNumber(this.serialNumber);
			info.setHardwareVersion(this.version);
			info.setFirmwareVersion(this.version);
			info.setManufacturerID("zfsim");
			return info;
		}catch(Exception ex) {
			LogUtil.error("获取设备信息失败", ex.getMessage());
			throw new DeviceException(ex);
		}
	}

	@Override
	public void open() throws DeviceOpenException,ConnectionException {
		// Calling open on a connected device does nothing, so login can call it freely.
		if(this.isOpened())
			return;
		
		try {
			// Out-parameters: each call writes the handle into element 0.
			long[] phDev = new long[2]; 
			if(zfnzSimKeyInterface.connectDevice(devAddress, phDev) != 0)
			{
				throw new DeviceOpenException();
			}
			hDev = phDev[0];
			DeviceInfo info = new DeviceInfo();
			// Used only to cache serial number and hardware version and to fill devAuthAlgId.
			zfnzSimKeyInterface.getDeviceInfo(hDev, info, devAuthAlgId);  
			serialNumber = info.getSerialNumber();
			version = info.getHardwareVersion();
			
			long[] phApp = new long[2];
			if(zfnzSimKeyInterface.openApplication(hDev, appName, phApp) != 0)
			{
				throw new DeviceOpenException();
			}
			hApp = phApp[0];
		}
		catch(Exception e) {
			// If the connection succeeded but a later step failed, disconnect so isOpened reports
			// false and the next open starts over.
			if(hDev != 0) {
				zfnzSimKeyInterface.disConnect(hDev);
				hDev = 0;
			}
			LogUtil.error(devAddress, "connect failed");
			throw new DeviceOpenException(e);
		}
	}

	@Override
	public boolean isOpened() {
		return hDev != 0;
	}

	@Override
	public void close() {
		// Log out first so the session ends while hApp is still valid.
		logout();
		if(isOpened()) {
			try {
				// Container handles were opened under hApp, so they are closed before it.
				finalizeContainers();
				zfnzSimKeyInterface.closApplication(hApp);
				hApp = 0;
				zfnzSimKeyInterface.disConnect(hDev);
				hDev = 0;
			} catch (Exception e) {
				// Failures are only logged; handles not yet reset stay nonzero.
				LogUtil.error(getKeyTag(), "断开连接失败，错误码");
			}				
		}
	}
	
	public void login() throws LoginException,ConnectionException {
		// With no stored PIN, falls back to the base class default login.
		if(this.pin == null)
			this.login(this.getDefaultLogin());
		else
			this.login(this.pin);
	}

	public void login(String pin) throws LoginException,ConnectionException {
		try {
			// Returns at once when already logged in, without comparing pin with the one used
			// before.
			if(isLogined())
				return;
			
			if (!isOpened()) {
				try {
					open();
				} catch (ConnectionException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new DeviceOpenException(ex);
				}
			}
			
			zfnzSimKeyInterface.login(hApp, pin);
			// Login state and the PIN are recorded only if the device call returned without
			// throwing.
			isLogined = true;
			this.pin = pin;
		}catch(ConnectionException ex) {
			throw ex;
		} catch (DeviceException e) {
			throw new LoginException(e);
		}
	}

	@Override
	public void setPassword(String oldPin, String pin) throws SetPasswordException,DeviceException,ConnectionException {
		checkDeviceOpened();
		
		DeviceInfo deviceInfo = this.getDeviceInfo();
		// For example a 3-character pin fails here with IllegalArgumentException before the device
		// is asked to change anything.
		if(pin.length() < deviceInfo.getMinPinLen() || pin.length() > deviceInfo.getMaxPinLen())
			throw new IllegalArgumentException("密码长度不合法");
		
		try {
			login(oldPin);
			zfnzSimKeyInterface.ChangePin(hApp, oldPin, pin);
			// Stored so a later login() uses the new PIN.
			this.pin = pin;
		}
		catch(DeviceException ex) {
			throw new SetPasswordException(ex);
		} catch (LoginException e) {
			throw new SetPasswordException(e);
		}
	}
	
	@Override
	public void initPassword(String adminPin, String pin) throws SetPasswordException,DeviceException {
		try {
			// Sends the cached serial number bytes and the new pin; a nonzero result or any
			// exception gives a SetPasswordException without a cause.
			if(zfnzSimKeyInterface.initPassword(hApp, this.serialNumber.getBytes(), pin) == 0)
				return;
		
			throw new SetPasswordException();
		}
		catch(Exception ex) {
			throw new SetPasswordException();
		}
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void logout() {
		if(!isLogined())
			return;
		try {
			zfnzSimKeyInterface.logout(hApp);
			LogUtil.debug(getKeyTag(), "logout success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "logout session failed");
		}
		// State is cleared even if the device logout failed, so the next login goes back to the
		// device.
		isLogined = false;
		pin = null;	
	}
	
	/**
	 * Reads element 0: 1 gives RSA, 2 gives SM2, anything else an empty string.
	 */
	private String getContainerType(int[] signIndex) {
		if(signIndex[0]==1)
			return "RSA";
		else if(signIndex[0] == 2)
			return "SM2";
		else
			return "";
	}
	
	/**
	 * Returns null when the device gives back no certificate bytes; any failure, including an
	 * unopened device, is wrapped in DeviceException.
	 */
	private Cert getCert(long hContainer, int keyType, int keyIndex) throws DeviceException
	{
		try {
			checkDeviceOpened();
			byte[] cert = zfnzSimKeyInterface.getCert(hContainer, keyType, keyIndex);
			if (cert == null)
				return null;
			
			return new CertImp(cert);
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}
	
	void finalizeContainers() {
		for(ContainerZfnzsim c : containers)
			c.close();
		
		containers.clear();
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException,ConnectionException
	{
		try {
			checkDeviceOpened();
			// Wrappers from an earlier call are closed so the list starts empty.
			finalizeContainers();
	
			for(String pv : zfnzSimKeyInterface.listContainers(hApp))
			{
				String[] pvContainerName = new String[1];
				long[] hContainer = new long[1];
				zfnzSimKeyInterface.openContainer(hApp, pv, hContainer);           
				long ret = zfnzSimKeyInterface.getContainerInfo(hContainer[0], pvContainerName);
				if(ret != 0 || ret != 0)
					continue;
					
				ContainerZfnzsim container = new ContainerZfnzsim(this, pvContainerName[0], pv, hContainer[0]);
			
				int[] signIndex = new int[1];
				Cert cert = this.getCert(hContainer[0], 1, signIndex[0]);
				// Kept only when the certificate itself reports signing use.
				if(cert != null && cert.isSignCert()) {
					X509Certificate cert2 = cert.getX509Certificate();
					container.setSignX509Cert(cert2);
					PublicKey pubKey = cert2.getPublicKey();
					if (pubKey instanceof JCERSAPublicKey) {
						container.setRSASignPubKey(pubKey);
						// Key length in bits of the modulus, e.g. 2048 for a 2048-bit RSA key.
						container.setKeyLen(true, ((JCERSAPublicKey) pubKey).getModulus().bitLength());
					}
					else if(pubKey instanceof JCEECPublicKey) {
						// Key length is the field size of the curve, e.g. 256 for a 256-bit curve.
						container.setKeyLen(true, ((JCEECPublicKey)pubKey).getQ().getX().getFieldSize());
						long[] pulPubKeySize = new long[2];
						// Two-step export: the call with a null buffer yields the blob size in
						// element 0, then a buffer of that size is filled by the second call.
						if(zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], pvContainerName[0], true, null, pulPubKeySize) != 0)
							throw new ContainerException();
						byte[] bytePubKey = new byte[(int) pulPubKeySize[0]];
						if(zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], pvContainerName[0], true, bytePubKey, pulPubKeySize) != 0)
							throw new ContainerException();
						
						container.setSM2SignPubKey(bytePubKey);
					}
				}
			
				int[] cryptIndex = new int[1];
				Cert cert1 = this.getCert(hContainer[0], 0, cryptIndex[0]);
				// Kept only when the certificate itself reports encryption use.
				if(cert1 != null  && cert1.isEncryptCert()) {
					X509Certificate cert2 = cert1.getX509Certificate();
					container.setCryptX509Cert(cert2);
					PublicKey pubKey = cert2.getPublicKey();
					if (pubKey instanceof JCERSAPublicKey) {
						container.setRSACryptPubKey(pubKey);
						container.setKeyLen(false, ((JCERSAPublicKey) pubKey).getModulus().bitLength());
					}
					else if(pubKey instanceof JCEECPublicKey) {
						container.setKeyLen(false, ((JCEECPublicKey)pubKey).getQ().getX().getFieldSize());
						long[] pulPubKeySize = new long[2];
						if(zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], pvContainerName[0], false, null, pulPubKeySize) != 0)
							throw new ContainerException();
						byte[] bytePubKey = new byte[(int) pulPubKeySize[0]];
						if(zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], pvContainerName[0], false, bytePubKey, pulPubKeySize) != 0)
							throw new ContainerException();
						
						container.setSM2CryptPubKey(bytePubKey);
					}
				}
			
				containers.add(container);
			}
		
			return containers;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}		
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// Transformation strings in algorithm/mode/padding form; the algorithm prefix is what
		// getKeyLength matches on.
		return new String[] {"DESede/ECB/NoPadding", "SSF33/ECB/NoPadding", "SSF33/CBC/NoPadding",
				"SSF33/CBC/PKCS5Padding",
				"SCB2/ECB/NoPadding", "SMS4/ECB/NoPadding", "SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding"
				};
	}
	
	@Override
	public SymCrypter createSymCrypter(String alg, boolean flag, SKey key, byte[] iv)
			throws SymCryptException, DeviceException {
		checkDeviceOpened();
		try {
			// Only the raw key bytes reach the crypter; any failure, including a null key, becomes
			// SymCryptException.
			return new SymCrypterZfnzsim(this, alg, flag, key.getKey(), iv);
		}
		catch(Exception ex) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(ex);
		}
	}

	/**
	 * getKey throws KeyException for an unknown name, which is swallowed so generateKey and
	 * importKey can proceed.
	 */
	void deleteKeyIfExist(String name) throws DeviceException,KeyException {
		try {
			this.deleteKey(this.getKey(name));
		}
		catch(KeyException ex) {
			// no such key, nothing to delete
		}
	}
	
	/**
	 * Matches on the prefix of the transformation: "DESede/ECB/NoPadding" gives 24 bytes,
	 * "SMS4/CBC/PKCS5Padding" gives 16; an unknown prefix throws, which generateKey turns into
	 * KeyException.
	 */
	private int getKeyLength(String algorithm) throws NoSuchAlgorithmException {
		if(algorithm.startsWith("DESede"))
			return 24;
		else if(algorithm.startsWith("AES"))
			return 16;
		else if(algorithm.startsWith("SSF33"))
			return 16;
		else if(algorithm.startsWith("SCB2"))
			return 16;
		else if(algorithm.startsWith("SMS4"))
			return 16;
		else
			throw new NoSuchAlgorithmException("算法" + algorithm + "不支持");
	}
	
	@Override
	public SKey generateKey(String name, String algorithm) throws KeyException,DeviceException {
		checkDeviceOpened();
		deleteKeyIfExist(name);
		
		try {
			// Key material comes from the device random generator, sized by getKeyLength.
			byte[] keyBytes = this.getRandom(getKeyLength(algorithm));
			SKey key = new SKey(name, keyBytes);
			keys.put(name, key);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return key;
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}
	}
	
	@Override
	public SKey importKey(String name, String algorithm, byte[] keyBytes) throws KeyException,DeviceException {
		checkDeviceOpened();
		deleteKeyIfExist(name);
		try {
			// keyBytes are stored as given; algorithm is not checked against the key length.
			SKey key = new SKey(name, keyBytes);
			keys.put(name, key);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return key;
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		}		
	}

	@Override
	public SKey getKey(String name) throws KeyException,DeviceException {
		checkDeviceOpened();
		SKey key = null;
		try {
			// A missing name throws KeyException, which the catch below wraps in another
			// KeyException.
			if(!keys.containsKey(name)){
				LogUtil.debug(getKeyTag(), "can not find skey " + name);
				throw new KeyException();
			}
			key = keys.get(name);
			return key;
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "find key " + name + " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public void deleteKey(SKey key) throws KeyException,DeviceException {
		checkDeviceOpened();
		if(key == null)
			return;
		
		try {
			// Removal only touches the in-memory map; nothing is sent to the device.
			keys.remove(key.getName());
			LogUtil.debug(getKeyTag(), "delete key " + key.getName() + " success");
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "delete key " + key.getName() + " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int size) throws DeviceException {		
		try {
			checkDeviceOpened();
			// Uses the device handle, so no login is needed.
			return zfnzSimKeyInterface.genRandom(hDev, size);
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}
	
	@Override
	public byte[] readData(String name) throws DataException,DeviceException,LoginException {
		checkDeviceOpened();
		try {
			long[] ulFileSize = new long[1];
			long[] pulReadCount = new long[1];
			long[] pulReadOffset = new long[1];
			// Queries the file size first so the read buffer can be sized to the whole file.
			long ret = zfnzSimKeyInterface.GetFileInfo(hApp, name, ulFileSize, pulReadCount, pulReadOffset);
			if(ret != 0)
			{
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				// checkMessage throws DeviceException for any nonzero code; the catch below turns
				// it into DataException.
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}
			
			// Size cast to int, one buffer for the whole file.
			byte[] data = new byte[(int) ulFileSize[0]];
			if(zfnzSimKeyInterface.ReadFile(hApp, name, ulFileSize[0], data) != 0) 
				throw new DataException();
		
			return data;
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean write) throws DataException,DeviceException,LoginException,ConnectionException {
		checkDeviceOpened();
		// Writing needs a logged-in session; login() opens the device when needed and reuses the
		// stored PIN.
		login();
		// Any existing file with this name is removed first, so the write always creates it anew.
		deleteData(name);
		try {
			if(zfnzSimKeyInterface.WriteFile(hApp, name, data, write) != 0)
				throw new DataException();
		
			LogUtil.debug(getKeyTag(), "createObject data success");
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException,DeviceException,LoginException,ConnectionException {
		checkDeviceOpened();
		login();
		try {
			long ret = zfnzSimKeyInterface.DeleteFile(hApp, name);
			// Zero or the specific code 167772209 count as success; any other code is an error.
			if(ret != 0 && ret != 167772209)
				throw new DataException();
		
			LogUtil.debug(getKeyTag(), "delete data success");
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "delete data failed");
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException,DeviceException {
		try {
			checkDeviceOpened();
			List<String> list = new ArrayList<String>();
			// EnumFile appends each file name to list.
			if(zfnzSimKeyInterface.EnumFile(hApp, list) != 0)
				throw new DataException();
		
			LogUtil.debug(getKeyTag(), "createObject data success");
			return list.toArray(new String[0]);
		}
		catch(Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}
	
	@Override
	public void format(String AdminPin, String devName) throws FormatDeviceException,DeviceException {
		try {
			long[] phApp = new long[2];
			// AdminPin is not sent; a successful format hands back a new application handle, which
			// replaces hApp.
			if(zfnzSimKeyInterface.Format(hDev, appName.getBytes(), phApp, devName, serialNumber.getBytes(), devAuthAlgId[0]) == 0) {
				hApp = phApp[0];
				return;
			}
			
			throw new FormatDeviceException();
		}
		catch(Exception ex) {
			throw new FormatDeviceException();
		}
	}

	@Override
	public Container createContainer(String name) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();		
		long[] hContainer = new long[2];
		if(zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0)
		{
			if(zfnzSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER) != 0)
			{
				if(zfnzSimKeyInterface.openContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
					ContainerException ex = new ContainerException();
					ex.setDetailMessage("打开容器失败");
					throw ex;
				}
				else 
					format("", this.getDeviceInfo().getLabel());
			}
			
			if(zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("创建容器失败");
				throw ex;
			}
		}
		
		ContainerZfnzsim container = new ContainerZfnzsim(this, name, DEFAULT_CONTAINER, hContainer[0]);
		containers.add(container);
		return container;
	}
	
	@Override
	public void deleteContainer(Container container)throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();
		// Deletes DEFAULT_CONTAINER on the device whichever container is passed.
		if(zfnzSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER) != 0) {
			ContainerException ex = new ContainerException();
			ex.setDetailMessage("删除容器失败");
			throw ex;
		}
	}

	/**
	 * This and the following password-store and fingerprint methods have no device behaviour:
	 * setters do nothing, getters return null, false or 0.
	 */
	@Override
	public void setCryptPwd(String cryptPwd) throws LoginException,ConnectionException {
		
		
	}

	@Override
	public String getCryptPwd() {
		
		return null;
	}

	@Override
	public void storePwd(String cryptPwd, String deveicePwd) throws Exception {
		
		
	}

	@Override
	public String exportPwd(String deveicePwd) throws Exception {		
		return null;
	}

	@Override
	public boolean isFpOn() {
		
		return false;
	}

	@Override
	public void setFpon(boolean fpon) {
		
		
	}

	@Override
	public int getKeystoreVersion() {
		
		return 0;
	}
	
	
}
