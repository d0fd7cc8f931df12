/*
 * Accepts file names ending in the given suffix. The name is lower-cased first, so "A.P12" matches
 * ".p12", and a suffix must be given in lower case to match.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 设备文件过滤器
 */
public class KeyStoreFileFilter implements FilenameFilter {
	private String fileType;

	public KeyStoreFileFilter(String fileType) {
		this.fileType = fileType;
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(fileType);
	}
}
