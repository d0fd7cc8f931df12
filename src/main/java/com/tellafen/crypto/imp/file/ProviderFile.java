/*
 * Exposes keystore files on the file system as key devices. listDevices scans every configured
 * root for every suffix in the config and wraps each match in a DeviceFile. createFileDevice
 * writes a new empty keystore, and createFileDeviceWithPKCS12 imports given PKCS12 bytes; both
 * write into the directory chosen by a device position, and both run only after the license check
 * passes. deleteFileDevice removes a device's files by label from all roots. ROOT_PATH is static
 * and the config appends it to every base directory, so changing it through setFileDevicePosition
 * affects all instances.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 文件密码设备提供者对象
 */
public class ProviderFile extends ProviderBase
{
	/** Java安全模块的提供者名称 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	/** KeyStore的口令 */
	public static final String KEYSTORE_PASSWORD = "123456";
	/** SecretKey的口令 */
	public static final String SECRETKEY_PASSWORD = "123456";
	/**
	 * 虚拟密码设备在文件系统中的存储路径
	 */
	public static String ROOT_PATH = "/tellafen";
	private ProviderConfigFile config;
	private Context context;

	/**
	 * Registers the BouncyCastle provider once, when the class loads, so KeyStore.getInstance(...,
	 * BC) can resolve it.
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	public ProviderFile()
	{
		// Uses the default config, which has no roots or file types yet.
		config = new ProviderConfigFile();
	}

	public ProviderFile(ProviderConfigFile config)
	{
		this.config = config;
	}

	@Override
	public ProviderConfig getConfig()
	{
		return this.config;
	}

	@Override
	public Context getContext()
	{
		return context;
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * 枚举指定文件主机下给定类型的文件对象
	 * 
	 * @param rootPath
	 *            文件主机的物理路径
	 * @param fileType
	 *            要枚举的文件类型
	 * @return 文件密码设备对象的列表
	 */
	private List<DeviceFile> listDevices(File rootPath, FileTypeConfig fileType)
	{
		List<DeviceFile> deviceList = new ArrayList<DeviceFile>();
		// The filter lower-cases names before comparing, so "A.KEYSTORE" matches ".keystore"; list
		// returns null when the path is not a readable directory.
		FilenameFilter filter = new KeyStoreFileFilter(fileType.getFileSuffix());
		String[] keyStoreFileNames = rootPath.list(filter);
		if (keyStoreFileNames == null || keyStoreFileNames.length == 0)
			return deviceList;
		for (int i = 0; i < keyStoreFileNames.length; i++)
		{
			LogUtil.debug(getConfig().getName(), "find file keystore: "
					+ rootPath.getPath() + File.separator + keyStoreFileNames[i]);
			DeviceFile device = new DeviceFile(this, rootPath.getPath()
					+ File.separator + keyStoreFileNames[i], fileType, false);
			deviceList.add(device);
		}
		return deviceList;
	}

	/**
	 * 枚举文件密码设备对象
	 * 
	 * @return 指定文件密码设备提供者下的设备对象列表
	 */
	@Override
	public List<? extends Device> listDevices()
	{
		List<Device> devices = new ArrayList<Device>();
		// getRootPath may derive and create the default roots on first use.
		List<String> pathList = this.config.getRootPath();
		for (int i = 0; i < pathList.size(); i++)
		{
			File path = new File(pathList.get(i));
			// A missing root ends the scan at once and returns only the devices found in earlier
			// roots; later roots are not searched.
			if (!path.exists())
			{
				LogUtil.error(getConfig().getName(), 
						"root path " + path.getPath() + " not exist");
				return devices;
			}
			// Each file type is scanned separately, so both ".pfx" and ".p12" files are found as
			// PKCS12 devices.
			FileTypeConfig[] types = ((ProviderConfigFile) this.getConfig())
					.getFileType();
			for (FileTypeConfig type : types)
			{
				devices.addAll(this.listDevices(path, type));
			}
		}
		LogUtil.debug(getConfig().getName(), "find device count " + devices.size());
		return devices;
	}

	/**
	 * 创建虚拟密码设备(仅针对文件存储设备)
	 */
	public DeviceFile createFileDevice(String deviceName, FileType fileType,
			ProviderManager.FileDevicePosition devicePosition) throws DeviceException
	{
		LICENSE.CheckLicenseResult checkResult = LICENSE.getInstance().checkLicense();
		// A result of 0 means the license check failed, and its message is passed on in the
		// DeviceException.
		if (checkResult.getResult() == 0)
		{
			DeviceException ex = new DeviceException();
			ex.setDetailMessage(checkResult.getMessage());
			throw ex;
		}

		FileTypeConfig type;
		// New devices get one suffix per type, ".keystore" for BKS and ".p12" for PKCS12, so
		// PKCS12 devices are never created with ".pfx".
		if (fileType.equals(FileType.BKS))
		{
			type = new FileTypeConfig(".keystore", fileType);
		}
		else if (fileType.equals(FileType.PKCS12))
		{
			type = new FileTypeConfig(".p12", fileType);
		}
		else
		{
			DeviceException ex = new DeviceException();
			ex.setDetailMessage("不支持的文件类型");
			throw ex;
		}

		try
		{
			File rootPath = new File(this.config.getRootPath(devicePosition));
			if (!rootPath.exists() && !rootPath.isDirectory())
				rootPath.mkdirs();

			File dataFile = new File(this.config.getRootPath(devicePosition)
					+ File.separator + deviceName + type.getFileSuffix());
			// An existing file of the same name stops creation, so nothing is overwritten.
			if (dataFile.exists())
			{
				DeviceException ex = new DeviceException();
				ex.setDetailMessage("设备已存在！");
				throw ex;
			}

			// The enum name doubles as the JCA keystore type, e.g. FileType.BKS gives "BKS".
			// Loading null creates an empty store, which is then written under KEYSTORE_PASSWORD.
			KeyStore ks = KeyStore.getInstance(fileType.name(), BC);
			ks.load(null, KEYSTORE_PASSWORD.toCharArray());
			OutputStream out = new FileOutputStream(dataFile);
			ks.store(out, KEYSTORE_PASSWORD.toCharArray());
			out.close();

			return new DeviceFile(this, dataFile.getPath(), type, true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DeviceException(e);
		}
		catch (DeviceException e)
		{
			// The DeviceException from the existence check is rethrown unchanged; the IOException
			// catch above and the generic catch below wrap other failures.
			e.printStackTrace();
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DeviceException(e);
		}
	}

	public void deleteFileDevice(Device dev) throws DeviceException
	{
		// The device label serves as the file base name, and the sub type string selects the
		// suffixes. Example: label "a" of type PKCS12 deletes "a.p12" and "a.pfx" in every root.
		// Failed or missing deletions are ignored.
		String fileName = dev.getDeviceInfo().getLabel();
		String deviceType = dev.getDeviceInfo().getSubType();
		String[] suffixs = new String[2];

		if (deviceType.equals("BKS"))
		{
			suffixs[0] = ".keystore";
		}
		else if (deviceType.equals("PKCS12"))
		{
			suffixs[0] = ".p12";
			suffixs[1] = ".pfx";
		}
		else
		{
			DeviceException ex = new DeviceException();
			ex.setDetailMessage("不支持的文件类型");
			throw ex;
		}

		List<String> paths = config.getRootPath();
		for (int i = 0; i < paths.size(); i++)
		{
			for (int j = 0; j < suffixs.length; j++)
			{
				new File(paths.get(i) + File.separator + fileName + suffixs[j])
						.delete();
			}
		}
	}

	public DeviceFile createFileDeviceWithPKCS12(String deviceName,
			FileType fileType, byte[] p12, String p12Pwd,
			ProviderManager.FileDevicePosition devicePosition) throws DeviceException
	{
		LICENSE.CheckLicenseResult checkResult = LICENSE.getInstance().checkLicense();
		if (checkResult.getResult() == 0)
		{
			DeviceException ex = new DeviceException();
			ex.setDetailMessage(checkResult.getMessage());
			throw ex;
		}

		FileTypeConfig type;
		if (fileType.equals(FileType.BKS))
		{
			type = new FileTypeConfig(".keystore", fileType);
		}
		else if (fileType.equals(FileType.PKCS12))
		{
			type = new FileTypeConfig(".p12", fileType);
		}
		else
		{
			DeviceException ex = new DeviceException();
			ex.setDetailMessage("不支持的文件类型");
			throw ex;
		}

		try
		{
			File rootPath = new File(this.config.getRootPath(devicePosition));
			// No existence check is made, so FileOutputStream replaces any file of the same name.
			if (!rootPath.exists())
				rootPath.mkdirs();
			// A PKCS12 source is loaded with p12Pwd and stored again under p12Pwd.
			if (fileType.equals(FileType.PKCS12))
			{
				// 创建keyStore输入给定keyStore里的内容
				KeyStore ks = KeyStore.getInstance(fileType.name(), BC);
				InputStream is = new ByteArrayInputStream(p12);
				ks.load(is, p12Pwd.toCharArray());
				File file = new File(this.config.getRootPath(devicePosition)
						+ File.separator + deviceName + type.getFileSuffix());
				FileOutputStream fos = new FileOutputStream(file);
				ks.store(fos, p12Pwd.toCharArray());
				is.close();
				fos.close();
			}
			else
			{
				// For BKS, the PKCS12 input is opened with p12Pwd and each key entry is copied
				// with its certificate chain into a new empty store; other entries are not copied.
				// Keys keep p12Pwd as their entry password, while the store file is written under
				// KEYSTORE_PASSWORD.
				KeyStore ks = KeyStore.getInstance("PKCS12", BC);
				InputStream is = new ByteArrayInputStream(p12);
				ks.load(is, p12Pwd.toCharArray());
				KeyStore keyStore = KeyStore.getInstance(fileType.name(), BC);
				keyStore.load(null, KEYSTORE_PASSWORD.toCharArray());
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					if (ks.isKeyEntry(alias))
					{
						Key key = ks.getKey(alias, p12Pwd.toCharArray());
						Certificate[] certArray = ks.getCertificateChain(alias);
						keyStore.setKeyEntry(alias, key, p12Pwd.toCharArray(),
								certArray);
					}
				}
				OutputStream os = new FileOutputStream(
						this.config.getRootPath(devicePosition) + File.separator
								+ deviceName + type.getFileSuffix());
				keyStore.store(os, KEYSTORE_PASSWORD.toCharArray());
				is.close();
				os.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a wrong password or unreadable bytes, surfaces as a
			// DeviceException wrapping the cause.
			throw new DeviceException(e);
		}

		// Returns the device for the written file.
		return new DeviceFile(this, this.config.getRootPath(devicePosition)
				+ File.separator + deviceName + type.getFileSuffix(), type, true);
	}

	public void setFileDevicePosition(String fileDevicePosition)
			throws DeviceException
	{
		// The value is appended to each storage base directory; e.g. "/mydir" makes the Memory
		// root the app files directory plus "/mydir". It applies to every instance, but roots
		// already kept by a config's getRootPath are not recomputed.
		ROOT_PATH = fileDevicePosition;
	}
}
