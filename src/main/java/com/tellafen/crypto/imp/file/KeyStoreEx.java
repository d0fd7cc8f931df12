/*
 * Keeps named binary records as files in one root directory, which is created on construction if
 * absent. Keys are stored as the name plus ".key"; data records are stored as the name plus
 * ".0.dat" or ".1.dat", with the digit taken from the logged-in flag. writeData clears both
 * variants of a name before writing, so a name written here has one data file at a time. Without
 * login, readData accepts only names that have a ".0" file, and enumData lists only ".0.dat" names
 * through the inner filter.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 密钥存储扩展类
 */
public class KeyStoreEx {
	/** 私钥文件的扩展名 */
	private final String KEY_TYPE = ".key";
	/** 数据文件的扩展名 */
	private final String DATA_TYPE = ".dat";
	private File root;

	/**
	 * mkdir creates only the last path level, so the parent directory must already exist for the
	 * root to be created.
	 */
	public KeyStoreEx(String rootPath) {
		File file = new File(rootPath);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}

		root = file;
	}

	/** 删除密钥存储 */
	public void deleteKeyStoreEx() {
		// Deletes each entry listed directly under root and then root itself; root.delete succeeds
		// only once the directory is empty.
		if (root.isDirectory()) {
			File[] files = root.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].exists()) {
					files[i].delete();
				}
			}
			root.delete();
		}
	}

	/**
	 * 写入私钥数据
	 * 
	 * @param keyName
	 *            私钥名称
	 * @param data
	 *            私钥数据
	 */
	public void writeKey(String keyName, byte[] data) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(root.getPath() + File.separator
					+ keyName + KEY_TYPE);
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 读取私钥数据
	 * 
	 * @param keyName
	 *            私钥名称
	 * @return 私钥数据
	 */
	public byte[] readKey(String keyName) throws IOException {
		byte[] data = null;
		InputStream in = null;
		try {
			in = new FileInputStream(root.getPath() + File.separator
					+ keyName + KEY_TYPE);
			// The buffer is sized from available(), which for a freshly opened file stream reports
			// the bytes remaining in the file.
			data = new byte[in.available()];
			in.read(data);
			return data;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 删除私钥数据
	 * 
	 * @param keyName
	 *            私钥名称
	 */
	public void deleteKey(String keyName) {
		File file = new File(root.getPath() + File.separator
				+ keyName + KEY_TYPE);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 获取数据文件路径
	 * 
	 * @param dataName
	 *            数据名称
	 * @param hasLogined
	 *            是否登陆
	 * @return 数据文件路径
	 */
	private String getDataFile(String dataName, boolean hasLogined) {
		// Example: dataName "pin" with hasLogined true gives root + separator + "pin.1.dat"; with
		// false it gives "pin.0.dat".
		return new StringBuilder(root.getPath()).append(File.separator)
				.append(dataName).append(".").append(hasLogined ? 1 : 0)
				.append(DATA_TYPE).toString();
	}

	/**
	 * 数据文件是否存在
	 * 
	 * @param dataName
	 *            数据名称
	 * @param hasLogined
	 *            是否登陆
	 * 
	 * @return 数据文件是否存在
	 */
	private boolean existDataFile(String dataName, boolean hasLogined) {
		return new File(getDataFile(dataName, hasLogined)).exists();
	}

	/**
	 * 写入数据
	 * 
	 * @param dataName
	 *            数据名称
	 * @param hasLogined
	 *            是否登陆
	 * @param data
	 *            数据值（二进制）
	 */
	public void writeData(String dataName, boolean hasLogined, byte[] data)
			throws IOException {
		// Removing both the .0 and .1 files first keeps a record written under one flag from
		// leaving an old copy under the other.
		deleteData(dataName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(getDataFile(dataName, hasLogined));
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 读取数据
	 * 
	 * @param dataName
	 *            数据名称
	 * @param hasLogined
	 *            是否登陆
	 * @return 数据值（二进制）
	 */
	public byte[] readData(String dataName, boolean hasLogined)
			throws IOException {
		byte[] data = null;
		InputStream in = null;
		try {
			// Without login the .0 file must exist; with login either file may. When both exist,
			// the .1 file is chosen because its check runs last.
			if (hasLogined || existDataFile(dataName, false)) {
				String datafile = "";
				if (existDataFile(dataName, false)) {
					datafile = getDataFile(dataName, false);
				}
				if (existDataFile(dataName, true)) {
					datafile = getDataFile(dataName, true);
				}
				// Reached only when logged in and neither variant exists.
				if (datafile.equals("")) {
					throw new IOException("数据不存在");
				}
				in = new FileInputStream(datafile);
				data = new byte[in.available()];
				in.read(data);
				return data;
			} else {
				throw new IOException("数据不存在或没有权限");
			}
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * 删除数据
	 * 
	 * @param dataName
	 *            数据名称
	 */
	public void deleteData(String dataName) {
		// Both flag variants are removed, so a name is deleted whichever flag it was written with;
		// missing files are ignored.
		File file = new File(getDataFile(dataName, false));
		if (file.exists()) {
			file.delete();
		}
		file = new File(getDataFile(dataName, true));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 列举数据
	 * 
	 * @param hasLogined
	 *            是否登陆
	 * @return 数据集合
	 */
	public String[] enumData(boolean hasLogined) {
		// list returns null when root is not a readable directory, and an empty array is returned
		// instead. Names keep their suffix, e.g. "pin.0.dat".
		String[] items = root.list(new DataFilenameFilter(hasLogined));
		if (items == null) {
			items = new String[0];
		}
		return items;
	}

	/**
	 * 文件名过滤器
	 */
	class DataFilenameFilter implements FilenameFilter {
		private boolean hasLogined;

		public DataFilenameFilter(boolean hasLogined) {
			this.hasLogined = hasLogined;
		}

		/**
		 * When logged in, every ".dat" file is accepted, both .0 and .1; otherwise only names
		 * ending in ".0.dat" are accepted.
		 */
		public boolean accept(File dir, String name) {
			if (hasLogined) {
				/* 获取所有数据项文件 */
				return name.endsWith(DATA_TYPE);
			} else {
				/* 获取未登陆前数据项文件 */
				return name.endsWith("." + "0" + DATA_TYPE);
			}
		}
	}
}
