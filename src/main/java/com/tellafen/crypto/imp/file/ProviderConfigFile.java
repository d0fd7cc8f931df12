/*
 * Holds the settings of the file-backed key device provider: the directories searched for keystore
 * files and the suffix-to-type list used to recognise them. Roots come from a constructor, or from
 * create, which parses an XML element. If none were given, getRootPath derives them from the
 * Android context and the storage state on first call and keeps them. getFileType likewise falls
 * back to every supported type when none were set. A context must be present for the derived roots
 * and for getRootPath with a device position; the no-argument constructor leaves it null.
 */
package com.tellafen.crypto.imp.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 文件密码设备的配置信息
 */
public class ProviderConfigFile extends ProviderConfig
{
	/** 文件密码设备根目录的物理路径 */
	private List<String> rootPath = new ArrayList<String>();
	/** 可以处理的密码设备类型的文件后缀名 */
	private FileTypeConfig[] fileType;
	private Context context;

	public ProviderConfigFile()
	{
		// Roots and file types stay unset here, so getRootPath and getFileType derive them when
		// first asked.
		super("file", "示例数字证书设备-FILE", Version.UNKNOWN);
	}

	/**
	 * @param name
	 *            密码设备提供者的名称
	 * @param deviceName
	 *            密码设备提供者对应的密码设备名称
	 * @param version
	 *            密码设备提供者的版本号
	 * @param rootPath
	 *            文件密码设备根目录的物理路径
	 */
	public ProviderConfigFile(String name, String deviceName, Version version,
			String rootPath)
	{
		super(name, deviceName, version);
		this.rootPath.add(rootPath);
	}

	/**
	 * @param name
	 *            密码设备提供者的名称
	 * @param deviceName
	 *            密码设备提供者对应的密码设备名称
	 * @param version
	 *            密码设备提供者的版本号
	 * @param rootPath
	 *            文件密码设备根目录的物理路径
	 * @param fileType
	 *            要支持的文件类型列表
	 * @param context
	 *            Context
	 */
	public ProviderConfigFile(String name, String deviceName, Version version,
			String rootPath, FileTypeConfig[] fileType, Context context)
	{
		super(name, deviceName, version);
		
		// A null or empty path is skipped, which leaves the list empty so getRootPath derives
		// defaults; a given path is created with mkdir, which adds only its last level.
		if (rootPath != null && !rootPath.equals("") && !this.rootPath.contains(rootPath))
		{
			File dir = new File(rootPath);
			if(!dir.exists())
				dir.mkdir();
			
			this.rootPath.add(rootPath);
		}

		this.fileType = fileType;
		this.context = context;
	}

	/**
	 * 获取文件密码设备给跟目录的物理路径
	 * 
	 * @return 设备的跟目录路径
	 */
	@SuppressLint("NewApi")
	public List<String> getRootPath()
	{
		// Runs only while the list is empty. addRootPath keeps only directories that exist, so if
		// none can be created the derivation repeats on the next call.
		if (rootPath.isEmpty())
		{
			// Build.VERSION.SDK holds the API level as text. Levels 8 and below add the primary
			// external storage (if mounted) before the app files directory; later levels add the
			// app files directory first.
			int phoneVersion = Integer.parseInt(Build.VERSION.SDK);
			if (phoneVersion <= 8)
			{
				// 内置SD卡路径
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
				{
					this.addRootPath(Environment.getExternalStorageDirectory()
							.getPath() + ProviderFile.ROOT_PATH);
				}

				// 手机内部存储路径
				this.addRootPath(context.getFilesDir().getPath()
						+ ProviderFile.ROOT_PATH);
			}
			else
			{
				// 手机内部或者内置SD卡存储路径
				this.addRootPath(context.getFilesDir().getPath()
						+ ProviderFile.ROOT_PATH);

				// 获取外置SD卡路径
				StorageManager storageManager = (StorageManager) context
						.getSystemService(Context.STORAGE_SERVICE);
				try
				{
					// getVolumePaths is looked up by reflection. If lookup or invocation fails,
					// the catch falls back to the primary external storage when it is mounted.
					// Example: volumes "/a" and "/b" become "/a" + ROOT_PATH and "/b" + ROOT_PATH.
					Method getVolumePaths = StorageManager.class
							.getMethod("getVolumePaths");
					String[] paths = (String[]) getVolumePaths
							.invoke(storageManager);
					for (int i = 0; i < paths.length; i++)
						this.addRootPath(paths[i] + ProviderFile.ROOT_PATH);
				}
				catch (Exception e)
				{
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
					{
						this.addRootPath(Environment
								.getExternalStorageDirectory().getPath()
								+ ProviderFile.ROOT_PATH);
					}
				}
			}
		}

		return rootPath;
	}

	/**
	 * 获取虚拟设备跟目录的物理路径
	 * 
	 * @param devicePosition
	 *            虚拟设备存储路径
	 * @return 虚拟设备跟目录的物理路径
	 */
	public String getRootPath(ProviderManager.FileDevicePosition devicePosition)
	{
		String path = "";
		// Memory maps to the app files directory and SDCard to the primary external storage, each
		// with ROOT_PATH appended; any other position yields an empty string. Example: files dir
		// "/x/files" with ROOT_PATH "/tellafen" gives "/x/files/tellafen".
		if (devicePosition.equals(ProviderManager.FileDevicePosition.Memory))
		{
			path = context.getFilesDir().getPath() + ProviderFile.ROOT_PATH;
		}
		else if (devicePosition.equals(ProviderManager.FileDevicePosition.SDCard))
		{
			path = Environment.getExternalStorageDirectory().getPath()
					+ ProviderFile.ROOT_PATH;
		}

		return path;
	}

	/**
	 * 添加文件密码设备根目录的物理路径
	 * 
	 * @param rootPath
	 *            文件密码设备根目录的物理路径
	 */
	public void addRootPath(String rootPath)
	{
		// mkdir creates only the last level. The path is added only if the directory exists
		// afterwards, and duplicates are not checked.
		File dir = new File(rootPath);
		if (!dir.exists())
			dir.mkdir();

		if (dir.exists())
		{
			this.rootPath.add(rootPath);
		}
	}

	/**
	 * 获取可以处理的密码设备类型的文件后缀名
	 * 
	 * @return 文件类型列表
	 */
	public FileTypeConfig[] getFileType()
	{
		// Fills in getAllFileTypes when no list was set, so this getter never returns null.
		if (fileType == null)
			fileType = getAllFileTypes();
		return fileType;
	}

	/**
	 * 设置可以处理的密码设备类型的文件后缀名
	 */
	public void setFileType(FileTypeConfig[] fileType)
	{
		this.fileType = fileType;
	}

	/**
	 * 设置可以处理的密码设备类型的文件后缀名
	 * 
	 * @param fileTypes
	 *            文件类型
	 */
	public void setFileType(FileType[] fileTypes)
	{
		List<FileTypeConfig> fileTypeArray = new ArrayList<FileTypeConfig>();
		for (FileType ft : fileTypes)
		{
			// BKS maps to ".keystore" and PKCS12 to both ".pfx" and ".p12"; other types add
			// nothing. Example: {PKCS12} yields two entries.
			if (ft == FileType.BKS)
			{
				fileTypeArray.add(new FileTypeConfig(".keystore", FileType.BKS));
			}
			else if (ft == FileType.PKCS12)
			{
				fileTypeArray.add(new FileTypeConfig(".pfx", FileType.PKCS12));
				fileTypeArray.add(new FileTypeConfig(".p12", FileType.PKCS12));
			}
		}

		this.fileType = fileTypeArray.toArray(new FileTypeConfig[0]);
	}

	/**
	 * 获取所有可以处理的文件类型
	 * 
	 * @return 文件类型
	 */
	public static FileTypeConfig[] getAllFileTypes()
	{
		// Builds a new array on each call, holding one BKS suffix and two PKCS12 suffixes.
		return new FileTypeConfig[] { new FileTypeConfig(".keystore", FileType.BKS),
				new FileTypeConfig(".pfx", FileType.PKCS12),
				new FileTypeConfig(".p12", FileType.PKCS12) };
	}

	/**
	 * 从XML配置信息创建文件密码设备提供者的配置信息类
	 * 
	 * @param element
	 *            XML配置信息
	 * @param context
	 *            Context
	 * @return 文件密码设备提供者的配置信息类
	 * @throws CryptoConfigException
	 */
	public static ProviderConfigFile create(Element element, Context context)
			throws CryptoConfigException
	{
		// name, deviceName and version are read with getAttribute, and rootPath with
		// getOptionalAttribute; a missing rootPath leaves the roots to be derived later.
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		String rootPath = ConfigUtil.getOptionalAttribute(element, "rootPath");
		FileTypeConfig[] fileTypes = null;
		// Without a fileTypes child, fileTypes stays null and getFileType later supplies all
		// supported types. Each fileType child needs a type of "bks" or "pkcs12" in any letter
		// case, and its fileSuffix is kept as written; any other type aborts with
		// CryptoConfigException.
		Element fileTypesElement = ConfigUtil.childElement(element, "fileTypes");
		if (null != fileTypesElement)
		{
			List<Element> elements = ConfigUtil.childElements(fileTypesElement,
					"fileType");
			fileTypes = new FileTypeConfig[elements.size()];
			for (int i = 0; i < elements.size(); i++)
			{
				Element ele = elements.get(i);
				String type = ConfigUtil.getAttribute(ele, "type");
				String fileSuffix = ConfigUtil.getAttribute(ele, "fileSuffix");
				if (type.toLowerCase().equals("bks"))
				{
					fileTypes[i] = new FileTypeConfig(fileSuffix, FileType.BKS);
				}
				else if (type.toLowerCase().equals("pkcs12"))
				{
					fileTypes[i] = new FileTypeConfig(fileSuffix, FileType.PKCS12);
				}
				else
				{
					CryptoConfigException ex = new CryptoConfigException();
					ex.setDetailMessage("illegal fileType " + type);
					throw ex;
				}
			}

			// Both returns build the same kind of object; fileTypes holds the parsed array here
			// and null in the return below.
			return new ProviderConfigFile(name, deviceName, version, rootPath,
					fileTypes, context);
		}

		return new ProviderConfigFile(name, deviceName, version, rootPath,
				fileTypes, context);
	}
}
