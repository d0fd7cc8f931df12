package com.pelraRen.util;

/**
 * Base64 text of byte data, as the client sends request bodies and reads the service's replies.
 */
public class Base64 {

	/**
	 * Base64 编码（不换行）
	 * @param data
	 * @return
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Base64 解码；空白（换行）被跳过，其它非法字符抛出 IllegalArgumentException
	 * @param str
	 * @return
	 */
	public static byte[] decode(String str) {
		// Whitespace is removed first because the JDK basic decoder rejects every character
		// outside the alphabet, line breaks included.
		return java.util.Base64.getDecoder().decode(str.replaceAll("\\s", ""));
	}
}
