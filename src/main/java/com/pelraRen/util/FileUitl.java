package com.pelraRen.util;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUitl {

	/**
	 * 读取文件并转为 Base64 字符串
	 * @param path 文件路径
	 * @return
	 * @throws Exception 文件不存在或不可读
	 */
	public static String encodeBase64File(String path) throws Exception {
		// The whole file is read into memory at once.
		return Base64.encode(Files.readAllBytes(Paths.get(path)));
	}
}
