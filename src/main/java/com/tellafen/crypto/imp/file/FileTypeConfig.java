/*
 * Pairs a file-name suffix with the keystore type stored in such files; the provider opens
 * matching files as that type, e.g. ".p12" with PKCS12.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.FileType;

/**
 * 用于指定文件类型
 */
public class FileTypeConfig {
	/** 文件的扩展名 */
	private String fileSuffix;
	/** 文件的类型 */
	private FileType type;

	public String getFileSuffix() {
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public FileType getType() {
		return type;
	}

	public void setType(FileType type) {
		this.type = type;
	}

	public FileTypeConfig(String fileSuffix, FileType type) {
		super();
		this.fileSuffix = fileSuffix;
		this.type = type;
	}
}
