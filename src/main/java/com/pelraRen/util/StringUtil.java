/*
 * Static helpers for strings: null and blank checks, joining and splitting, placeholder and regex
 * replacement, case and naming conversion, display-width measuring and truncation, and
 * round-tripping bytes and serialized objects through comma-separated text. They also cover random
 * codes, timestamps, charset re-encoding and finding a local IPv4 address. Most methods stand
 * alone, and several delegate to each other: isEmpty to empty, link to linkByStringBuffer, justify
 * to len and cut, toObject to toByteArray. The only shared state is the static character table and
 * Random used by getRandomString(int); nothing requires a particular call order.
 */
package com.pelraRen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 文本替换，类似于：java.text.MessageFormat.MessageFormat.format()
	 * 
	 * @param text
	 *            String 模板文本
	 * @param args
	 *            String... 替换内容
	 * @return String
	 */
	public static String formateString(String text, String... args) {
		// Placeholders are replaced in argument order, so text inserted for an earlier index can
		// itself be replaced later: formateString("{0}-{1}", "{1}", "x") first gives "{1}-{1}",
		// then "x-x".
		for (int i = 0; i < args.length; i++)
			text = text.replace("{" + i + "}", (args[i] == null) ? "" : args[i]); // 把{i}占位符替换为对应参数，null替换为空字符串

		return text;
	}

	/**
	 * 查找字段中，匹配到的第times次位置（从0计数）
	 * 
	 * @param str
	 * @param target
	 * @param times
	 * @return
	 */
	public static int indexOfTimes(String str, String target, int times) {
		// Counts above 100000 throw before the null check runs, so they fail even when str is
		// null; null inputs or a count of zero or less fall through to -1 instead.
		if (times > 100000)
			throw new IllegalArgumentException("max times is " + 100000);
		if (str == null || target == null || times <= 0 || times > 100000)
			return -1;

		int i = -1;
		while (times > 0) {
			// Each search starts one position past the previous hit, so overlapping matches count:
			// "aaa" with "aa" and times 2 finds 0, then 1, and returns 1. With fewer than times
			// matches the loop breaks and -1 is returned.
			i += 1;
			i = str.indexOf(target, i);

			if (i == -1)
				break;

			times--;
		}

		return i;
	}

	/**
	 * 判断字符串是否有内容，当前实现始终返回false。
	 * 
	 * @param str
	 * @return
	 */
	public static boolean hasText(String str) {
		if (str == null || str.length() == 0)
			return false;

		return false;
	}

	/**
	 * 判断字符串是否有长度（null或空字符串返回false，否则返回true）
	 * 
	 * @param str
	 * @return
	 */
	public static boolean hasLength(String str) {
		return (str != null && str.length() > 0);
	}

	public static String capitalize(String str) {
		return changeFirstCharacterCase(str, true);
	}

	public static String uncapitalize(String str) {
		return changeFirstCharacterCase(str, false);
	}

	/**
	 * Null and empty strings come back as the same reference, and only the first char changes
	 * case; the rest is copied as is.
	 */
	private static String changeFirstCharacterCase(String str, boolean capitalize) {
		if (str == null || str.length() == 0)
			return str;
		StringBuffer buf = new StringBuffer(str.length());
		if (capitalize) {
			buf.append(Character.toUpperCase(str.charAt(0)));
		} else {
			buf.append(Character.toLowerCase(str.charAt(0)));
		}
		buf.append(str.substring(1));
		return buf.toString();
	}

	public static boolean containValue(int value, int[] aims) {
		if (aims == null)
			return false;

		for (int i = 0; i < aims.length; i++)
			if (aims[i] == value)
				return true;

		return false;
	}

	/**
	 * 把传入的字符串，使用连接字符连起来
	 * 
	 * @param strs
	 *            要链接的字符串
	 * @param means
	 *            连接字符串
	 * @return
	 */
	public static String linkString(String[] strs, String means) {
		if (strs == null || means == null)
			return null;

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < strs.length; i++) {
			if (strs[i] == null)
				continue;

			buffer.append(strs[i]);
			buffer.append(means);
		}

		String result = buffer.toString();// 源字符串

		// Every appended piece is followed by the separator, so one trailing separator is cut off.
		// {"a", null, "b"} with "," builds "a,b," and returns "a,b"; null entries add nothing. If
		// the built text is no longer than the separator, for example {""} with ",", the result is
		// "".
		int cutLength = result.length() - means.length();

		if (cutLength > 0)
			result = result.substring(0, cutLength);// 要截取字符串的长度

		else
			result = "";

		return result;
	}

	/**
	 * 把集合中的字符串，使用连接字符连接起来
	 * 
	 * @param objects
	 * @param means
	 * @return
	 */
	public static String linkString(List objects, String means) {
		if (objects == null || means == null)
			return null;

		StringBuffer buffer = new StringBuffer();

		// Only String elements are joined; any other element, including null, is skipped without
		// adding a separator.
		for (Object object : objects) {
			if (object instanceof String) {
				String str = (String) object;

				buffer.append(str);
				buffer.append(means);
			}
		}

		String result = buffer.toString();// 源字符串

		int cutLength = result.length() - means.length();

		if (cutLength > 0)
			result = result.substring(0, cutLength);// 要截取字符串的长度

		else
			result = "";

		return result;
	}

	/**
	 * 是否是null或空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		return empty(str);
	}

	/**
	 * 是否是null或去除前后空格后为空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmptyTrim(String str) {
		return emptyTrimed(str);
	}

	/**
	 * 是否是Null
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		return str == null;
	}

	/**
	 * 是否不是Null
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/**
	 * 是否不是null或空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 是否不是null或去除前后空格后为空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotEmptyTrim(String str) {
		return !isEmptyTrim(str);
	}

	/**
	 * 连接字符，注意：只能链接2个
	 * 
	 * @param star
	 * @param end
	 * @return
	 */
	public static String link(String star, String end) {
		return linkByStringBuffer(new String[] { star, end });
	}

	/**
	 * 连接字符，注意：只能链接3个
	 * 
	 * @param th1
	 * @param th2
	 * @param th3
	 * @return
	 */
	public static String link(String th1, String th2, String th3) {
		return linkByStringBuffer(new String[] { th1, th2, th3 });
	}

	/**
	 * 连接字符，注意：只能链接4个
	 * 
	 * @param th1
	 * @param th2
	 * @param th3
	 * @param th4
	 * @return
	 */
	public static String link(String th1, String th2, String th3, String th4) {
		return linkByStringBuffer(new String[] { th1, th2, th3, th4 });
	}

	/**
	 * 连接字符，注意：只能链接5个
	 * 
	 * @param th1
	 * @param th2
	 * @param th3
	 * @param th4
	 * @param th5
	 * @return
	 */
	public static String link(String th1, String th2, String th3, String th4, String th5) {
		return linkByStringBuffer(new String[] { th1, th2, th3, th4, th5 });
	}

	public static String linkByStringBuffer(String[] strings) {
		StringBuffer buffer = new StringBuffer();

		// Null and empty pieces are skipped, and a null array yields "".
		for (int i = 0; strings != null && i < strings.length; i++) {
			if (isEmpty(strings[i]))
				continue;

			buffer.append(strings[i]);
		}

		return buffer.toString();
	}

	public static String format(String format, String ob1) {
		// Unlike formateString, these go through MessageFormat, so single quotes in the pattern
		// act as escapes and braces must form valid argument syntax.
		return MessageFormat.format(format, new String[] { ob1 });
	}

	public static String format(String format, String ob1, String ob2) {
		return MessageFormat.format(format, new String[] { ob1, ob2 });
	}

	public static String format(String format, String ob1, String ob2, String ob3) {
		return MessageFormat.format(format, new String[] { ob1, ob2, ob3 });
	}

	public static String format(String format, String ob1, String ob2, String ob3, String ob4) {
		return MessageFormat.format(format, new String[] { ob1, ob2, ob3, ob4 });
	}

	public static String format(String format, String ob1, String ob2, String ob3, String ob4,
			String ob5) {
		return MessageFormat.format(format, new String[] { ob1, ob2, ob3, ob4, ob5 });
	}

	public static int countMatches(String string, String matches) {
		if (isEmpty(string) || isEmpty(matches))
			return 0;

		int count = 0;
		int start = 0;

		// After each hit the search resumes past the whole match, so matches do not overlap:
		// "aaaa" with "aa" counts 2.
		while ((start = string.indexOf(matches, start)) != -1) {
			count++;
			start += matches.length();
		}

		return count;
	}

	public static String replaceAny(String string, final String searchChars,
			String replaceChars) {
		if (isEmpty(string) || isEmpty(searchChars)) {
			return string;
		}
		if (replaceChars == null) {
			replaceChars = "";
		}
		boolean modified = false;
		int replaceCharsLength = replaceChars.length();
		StringBuffer buf = new StringBuffer(string.length());
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			// A found char is swapped for the char at the same index in replaceChars, or dropped
			// when replaceChars is shorter: "hello" with "lo" and "L" gives "heLL". When nothing
			// matched, the original string instance is returned.
			int index = searchChars.indexOf(ch);
			if (index >= 0) {
				modified = true;
				if (index < replaceCharsLength) {
					buf.append(replaceChars.charAt(index));
				}
			} else {
				buf.append(ch);
			}
		}
		if (modified) {
			return buf.toString();
		} else {
			return string;
		}
	}

	public static String replaceAny(String string, String[] searchStrings, String replaceChars) {
		String str = new String(string);
		for (int i = 0; i < searchStrings.length; i++) {
			// Each entry is used as a regular expression and replaceChars as a regex replacement,
			// so metacharacters, "$" and "\" carry regex meaning; the + "" turns a null entry into
			// the literal "null".
			str = str.replaceAll(searchStrings[i] + "", replaceChars);
		}
		return str;
	}

	/**
	 * 把byte字节数据转换成字符串
	 * 
	 * @param bs
	 * @return
	 */
	public static String toString(byte[] bs) {
		if (bs == null)
			return "";

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			// Each byte is written as a signed decimal followed by a comma, so {1, -2} becomes
			// "1,-2,". toByteArray reverses this.
			buffer.append(bs[i] + ",");
		}
		return buffer.toString();
	}

	/**
	 * 把字符串数据转换成byte字节
	 * 
	 * @param byteStr
	 * @return
	 */
	public static byte[] toByteArray(String byteStr) {
		if (byteStr == null)
			return null;

		// split drops the trailing empty piece left by the final comma, so "1,-2," parses back to
		// two bytes. An empty input still yields one empty piece, and Byte.parseByte throws
		// NumberFormatException on it.
		String[] strings = byteStr.split(",");
		byte[] bytes = new byte[strings.length];
		for (int i = 0; i < strings.length; i++) {
			bytes[i] = Byte.parseByte(strings[i]);
		}
		return bytes;
	}

	/**
	 * 把对象转换成一个字符串
	 * 
	 * @param object
	 * @return
	 */
	public static String toString(Object object) {
		// The object goes through standard Java serialization, and the resulting bytes are encoded
		// as comma-separated decimals; toObject reads that same form back.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// 序列化对象
			oos.writeObject(object);
			String objStr = toString(bos.toByteArray());
			// 关闭流
			bos.close();
			oos.close();
			return objStr;
		} catch (IOException e) {
			// Checked IO failures are rethrown unchecked, carrying only the cause of the original
			// exception in the message.
			throw new RuntimeException("异步处理错误：" + e.getCause());
		}
	}

	/**
	 * 把字符串转换成一个对象
	 * 
	 * @param objStr
	 * @return
	 */
	public static Object toObject(String objStr) {
		try {
			// A null objStr makes toByteArray return null and the stream constructor fail; that
			// NullPointerException is caught below and rethrown as a RuntimeException.
			InputStream bis = new ByteArrayInputStream(toByteArray((objStr)));
			ObjectInputStream ois = new ObjectInputStream(bis);
			// 反序列化对象
			Object obj = ois.readObject();
			// 关闭流
			bis.close();
			ois.close();
			return obj;
		} catch (NullPointerException e) {
			throw new RuntimeException("异步处理错误：" + e.getCause());
		} catch (IOException e) {
			throw new RuntimeException("异步处理错误：" + e.getCause());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("异步处理错误：" + e.getCause());
		}
	}

	/**
	 * 方法说明：首字母大写
	 */
	public static String toUpperCaseFirst(String paramsName) {
		// Assumes at least one char: an empty string makes substring(0, 1) throw, and null throws
		// as well.
		return paramsName.substring(0, 1).toUpperCase() + paramsName.substring(1);
	}

	/**
	 * Builds MMddHHmmss from the current local time, each field padded to two digits, and parses
	 * it as an int. The largest value, 1231235959, fits below Integer.MAX_VALUE. January's leading
	 * zero is lost, so 5 January 08:09:10 gives 105080910.
	 */
	public static int getTime() {
		GregorianCalendar gc = new GregorianCalendar();

		int month, day, hour, minute, second;
		month = gc.get(Calendar.MONTH) + 1;
		day = gc.get(Calendar.DAY_OF_MONTH);
		hour = gc.get(Calendar.HOUR_OF_DAY);
		minute = gc.get(Calendar.MINUTE);
		second = gc.get(Calendar.SECOND);
		return Integer.parseInt(format(month) + format(day) + format(hour) + format(minute)
				+ format(second));

	}

	private static String format(int i) {
		// Pads single-digit values with one leading zero, for example 7 becomes "07"; values of 10
		// and up are left as is.
		String s = (i < 10 ? "0" : "") + String.valueOf(i);
		return s;
	}

	/**
	 * 是否是null或空字符串
	 * 
	 * @param s
	 * @return
	 */
	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean emptyTrimed(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean notEmptyTrimed(String s) {
		return !emptyTrimed(s);
	}

	public static boolean equals(String str1, String str2) {
		// Two nulls count as equal; a null against a non-null does not.
		if (str1 == null)
			return str2 == null;
		return str1.equals(str2);
	}

	public static boolean equalsTrimed(String str1, String str2) {
		// Both sides are trimmed before comparing, so " a" equals "a "; null equals only null.
		if (str1 == null)
			return str2 == null;
		if(str2 == null)
			return  false;
		return str1.trim().equals(str2.trim());
	}

	/**
	 * 是否不是null或空字符串
	 * 
	 * @param s
	 * @return
	 */
	public static boolean notEmpty(String s) {
		return !empty(s);
	}

	/**
	 * 首字母大写
	 * 
	 * @param s
	 * @return
	 */
	public static String toUpperCase(String s) {
		// Unlike changeFirstCharacterCase, an empty input gives null rather than the empty string.
		if (empty(s)) {
			return null;
		}

		if (s.length() == 1) {
			return s.toUpperCase();
		} else {
			return Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}
	}

	/**
	 * 字符串转换成合适展示在web上的格式。 主要用于展示查詢出来的資料。 格式轉換包含： “<”、“>”、回车、缩进 注意：\s空格，\r\n回车，\t缩进。
	 * 
	 * @param s
	 * @return
	 */
	public static String text2html(String s) {
		if (s == null) {
			return null;
		}

		// "<" and ">" are escaped before line breaks become "\n<br>", so the inserted tag is not
		// escaped itself. The break pattern lists "\r\n" before the single chars, so one CRLF
		// yields one break. Runs of spaces are rewritten two at a time: four spaces give "&nbsp;
		// &nbsp; ".
		final String[] SOURCES = new String[] { "<", ">", "(\r\n|\n\r|\n|\r)", "\t", "  " };
		final String[] MARKS = new String[] { "&lt;", "&gt;", "\n<br>",
				"&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp; " };

		for (int i = 0; i < SOURCES.length; i++) {
			s = s.replaceAll(SOURCES[i], MARKS[i]);
		}

		return s;
	}

	public static String ln2br(String s) {
		if (s == null) {
			return null;
		} else {
			return s.replaceAll("(\r\n|\n\r|\n|\r)", "\n<br>");
		}
	}

	/**
	 * 按照特定标识符分割字符串。 警告：一旦有分割符在字符串最后并且一个“trailing token”，将会出错。运行应用程序时需注意。
	 *
	 * @param str
	 * @param delimiter
	 * @return
	 */
	public static String[] tokenSplit(String str, String delimiter) {
		return tokenSplit(str, delimiter, false);
	}

	/**
	 * 按照特定标识符分割字符串。 警告：一旦有分割符在字符串最后并且一个“trailing token”，将会出错。运行应用程序时需注意。
	 * 
	 * @param str
	 * @param delimiter
	 * @param flag
	 * @return
	 */
	public static String[] tokenSplit(String str, String delimiter, boolean flag) {
		// Tokens are counted first to size the array, then filled. When flag is true the
		// delimiters themselves are returned as tokens.
		StringTokenizer strToken = new StringTokenizer(str, delimiter, flag);

		String[] value = new String[strToken.countTokens()];

		for (int i = 0; strToken.hasMoreTokens(); i++) {
			value[i] = strToken.nextToken();
		}

		return value;
	}

	/**
	 * 去处前后空格
	 * 
	 * @param s
	 * @return
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String regexpReplace(String input, String pattern, String replacement) {
		if (input == null || pattern == null) {
			return null;
		}

		StringBuffer value = new StringBuffer();
		Matcher matcher = Pattern.compile(pattern).matcher(input);

		boolean match = matcher.find();

		if (!match) {
			return input;
		}

		while (match) {
			// appendReplacement reads "$n" in replacement as a group reference and "\" as an
			// escape. A pattern with no match returns the input instance unchanged.
			matcher.appendReplacement(value, replacement);
			match = matcher.find();
		}
		matcher.appendTail(value);

		return value.toString();
	}

	/**
	 * 验证中文输入
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isContainChinese(String str) {
		// Matches when any char lies in the CJK range U+4E00 to U+9FA5. Because "." does not match
		// line terminators without DOTALL, any input containing a newline yields false; a null
		// input throws.
		return Pattern.compile(".*[一-龥].*", Pattern.CANON_EQ).matcher(str).matches();
	}

	/**
	 * 对字符进行编码转换
	 * 
	 * @param oldString
	 *            待转码的字符字
	 * @param oldCharset
	 *            源字符的编码字符集
	 * @param newCharset
	 *            目标字符的编码字符集
	 * @return
	 */
	public static String changeEncoding(String oldString, String oldCharset, String newCharset) {
		String newString = null;
		if (oldString == null)
			return null;
		try {
			// Encodes with the old charset and decodes those same bytes with the new one. If
			// either charset is unsupported, the trace is printed and null is returned.
			byte[] b = oldString.getBytes(oldCharset);
			newString = new String(b, newCharset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newString;
	}

	/**
	 * 空字符串转换为null，“null”转换为默认值，其余原样返回
	 * 
	 * @param param
	 * @param defaultValue
	 * @return
	 */
	public static String formatParam(String param, String defaultValue) {
		// A null param falls through both checks and is returned as null.
		if ("".equals(param)) {
			param = null;
		} else if ("null".equals(param)) {
			param = defaultValue;
		}
		return param;
	}

	/**
	 * 获取字符串的右部分
	 * 
	 * @param str
	 * @param n
	 * @return
	 */
	public static String getStringFromRight(String str, int n) {
		int len = str.length();
		// 直接返回字符串
		if (len <= n) {
			return str;
		}
		// Returns the last n chars: "abcdef" with n of 2 gives "ef". An n at least the length
		// returns the whole string.
		return str.substring(len - n);
	}

	/**
	 * 
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static String min(String str1, String str2) {
		// A null is treated as missing, so the other value wins. On equal strings min returns
		// str1.
		if (str1 != null && str2 != null)
			return str1.compareTo(str2) <= 0 ? str1 : str2;
		else if (str1 != null && str2 == null)
			return str1;
		else if (str1 == null && str2 != null)
			return str2;
		else
			return null;
	}

	/**
	 * 
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static String max(String str1, String str2) {
		// max returns str1 only when it sorts strictly after str2, so on equal strings str2 is
		// returned.
		if (str1 != null && str2 != null)
			return str1.compareTo(str2) > 0 ? str1 : str2;
		else if (str1 != null && str2 == null)
			return str1;
		else if (str1 == null && str2 != null)
			return str2;
		else
			return null;
	}

	/**
	 * 工具说明：将字符串转换为该编码的字符串<br>
	 * 方法示例：<br>
	 * 输入参数：objString：待转换的字符串<br>
	 * 输出参数：转换后的字符串<br>
	 */
	public static String toISO8859_1(String objString) {
		return toISO8859_1(objString, "GBK");
	};

	/**
	 * 工具说明：将字符串转换为该编码的字符串<br>
	 * 方法示例：<br>
	 * 输入参数：objString：待转换的字符串<br>
	 * 输出参数：转换后的字符串<br>
	 */
	public static String toISO8859_1(String objString, String character) {
		if (objString == null || objString.trim().equals("")) {
			return objString;
		}
		String tmpResultString = null;
		try {
			// The text is encoded with the given charset (GBK by default) and the bytes are reread
			// as ISO-8859-1, one char per byte, so the result's length equals the encoded byte
			// count. Null or blank input is returned as is.
			byte aa[] = objString.getBytes(character);
			tmpResultString = new String(aa, "ISO8859_1");
		} catch (UnsupportedEncodingException e) {
		}

		return tmpResultString;
	}
	
	/**
	 * * 去除UTF8字符串读取BOM后产生的前缀。
	* @Title: cutUtf8BOM
	*/
	public static String cutUtf8BOM(String utf8) {
		
		if (utf8 == null) {
			return null;
		}
		
		char[] strSource = utf8.toCharArray();
		// Only one leading U+FEFF char is removed; a BOM anywhere else is kept.
		if (strSource.length > 0 && strSource[0] == 0xfeff ) {
			char srctemp[] = new char[strSource.length - 1];  
            System.arraycopy(strSource, 1, srctemp, 0,strSource.length -1);
            String utf8Temp = new String(srctemp);
            return utf8Temp;
		}
		return utf8;
		
	}

    /**
     * 半角转换成全角
     * 
     * @param input
     *            String.
     * @return 全角字符串.
     */  
    public static String toSBC(String input) {  
         char c[] = input.toCharArray();  
           for (int i = 0; i < c.length; i++) {  
              // A space becomes the ideographic space U+3000. Any other char below 0x7F moves up
              // by 65248 (0xFEE0) into the fullwidth block: 'A' (65) becomes U+FF21 (65313).
              if (c[i] == ' ') {  
                   c[i] = '\u3000';  
             } else if (c[i] < '\177') {  
                  c[i] = (char) (c[i] + 65248);  
    
             }  
        }  
          return new String(c);  
     }  
    
    /** 
     * 全角转换成半角 
     *  
     * @param input 
     *            String. 
     * @return 半角字符串 
     */  
    public static String toDBC(String input) {  
        char c[] = input.toCharArray();  
          for (int i = 0; i < c.length; i++) {  
             // The reverse shift applies only to U+FF01 to U+FF5E, for example U+FF21 back to 'A'.
             // U+3000 becomes an ASCII space, and everything else is kept.
             if (c[i] == '\u3000') {  
                 c[i] = ' ';  
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {  
                  c[i] = (char) (c[i] - 65248);  
    
             }  
         }  
         String returnString = new String(c); 
         
         return returnString;  
    }    

	
	/**
	 * 将null值转换成空字符串
	 */

	public static String nullToEmpty(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}
	/**
     * 通过驼峰式命名的变量名返回下划线大写风格命名
     * 
     * @param camelCaseName
     * @return
     */
    public static String underscoreName(String camelCaseName) {
        StringBuilder result = new StringBuilder();
        if (camelCaseName != null && camelCaseName.length() > 0) {
            result.append(camelCaseName.substring(0, 1).toUpperCase());
            for (int i = 1; i < camelCaseName.length(); i++) {
                String ch = camelCaseName.substring(i, i + 1);
                // Any later char equal to its own upper case and not a digit gets "_" in front, so
                // "userName" becomes "USER_NAME" and "item2" becomes "ITEM2". An underscore passes
                // this test too: "a_b" becomes "A__B".
                if (ch.equals(ch.toUpperCase()) && (!Character.isDigit(ch.charAt(0)))) {
                    result.append("_");
                }
                result.append(ch.toUpperCase());
            }
        }
        return result.toString();
    }
    
    /**
 	*字符串转换为驼峰命名，不带下划线的字符串只把首字母转为小写
 	*/
 	public static String camelName(String uderscoreName) {
 		StringBuilder result = new StringBuilder();
 		if (uderscoreName == null || uderscoreName.isEmpty()) {
 			return "";
 		} else if (!uderscoreName.contains("_")) {
 			return uderscoreName.substring(0, 1).toLowerCase()
 					+ uderscoreName.substring(1);
 		}
 		// Empty segments from leading or doubled underscores are skipped, so "_USER__NAME" becomes
 		// "userName". The first non-empty segment is fully lower-cased and the rest are
 		// capitalized.
 		String[] camels = uderscoreName.split("_");
 		for (String camel : camels) {
 			if (camel.isEmpty()) {
 				continue;
 			}
 			// 第一段全部小写，其余各段首字母大写
 			if (result.length() == 0) {
 				result.append(camel.toLowerCase());
 			} else {
 				result.append(camel.substring(0, 1).toUpperCase());
 				result.append(camel.substring(1).toLowerCase());
 			}
 		}
 		return result.toString();
 	}
	
	/* 返回随机码
	 * 参数设置如下：
	 * 0：只适用数字
	 * 1：只适用小写字母
	 * 2：只适用大写字母
	 * 3：适用大小写字母及数字
	 * 4：适用大小写字母及数字，首字符只能是字母
	 * 5：UUID
	 * 
	 * */
	public static String getRandomCode(int n, int type) {
		String str = null;
		Random random = new SecureRandom();
		java.lang.StringBuffer buffer = new StringBuffer();
		StringBuffer bf =null;
		switch (type) {
		case 0:
			str = "0123456789";
			break;
		case 1:
			str = "abcdefghijklmnopqrstuvwxyz";
			break;
		case 2:
			str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			break;
		case 3:
			// 其它 混合
			str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			break;
		case 4:
			str ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			// For type 4 the first char is drawn from the first 52 chars of str, the letters only.
			// n is then decreased so the total length stays n, and the remaining chars come from
			// all 62.
			buffer.append(str.charAt((random.nextInt(str.length()-10))));
			n=n-1;
			break;
		case 5:
			//UUID 去掉连字符
			String buf = UUID.randomUUID().toString();
			// Strips the four hyphens from the UUID, leaving 32 hex chars; n is ignored for this
			// type.
			buffer.append(buf.substring(0, 8)+buf.substring(9, 13)+buf.substring(14, 18)+buf.substring(19, 23)+buf.substring(24));
			break;
		default:
			str = null;
		}
		if (type!=5) {
			bf = new StringBuffer(str);
			int range = bf.length();
			for (int i = 0; i < n; i++) {
				buffer.append(bf.charAt(random.nextInt(range)));
			}
		}
		return buffer.toString();
	}

	/*请求时间格式化*/
	  public static String RequestTime(){
		    
		    String timeNow="";
		    Date TS=new Date();  
		    // Yields a 17-digit local timestamp down to milliseconds, for example
		    // "20240101093005123". A new formatter is built per call.
		    SimpleDateFormat dcmFmt =new SimpleDateFormat("yyyyMMddHHmmssSSS");  
		    timeNow= dcmFmt.format(TS);
		    return timeNow;
	  }
	
	  /** 
	     * 获取本机Ip（最后一个IPv4地址）
	     * 未获取到返回null
	     * 
	     */  
	    public static String localIp() {  
	        String localip = null;
	        try {  
	            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();  
	            InetAddress ip = null;  
	            while (netInterfaces.hasMoreElements()) {  
	                NetworkInterface ni = (NetworkInterface) netInterfaces.nextElement();
	                List<InterfaceAddress> ias=ni.getInterfaceAddresses();  
	                for(InterfaceAddress ia:ias){  
	                    ip = ia.getAddress();  
	                    // Every IPv4 address found overwrites the previous one, so the result is
	                    // the last IPv4 address in enumeration order across all interfaces; null
	                    // is returned when none is found or enumeration fails.
	                    if (null!=ip && ip instanceof Inet4Address) {  
	                        localip = ip.getHostAddress();  
	                    }  
	                }  
	  
	            }  
	        } catch (SocketException e) {  
	        	System.out.print("获取本机Ip失败:"+"异常信息:"+e.getMessage());  
	        }  
	  
	        return localip;  
	    }  

	    //生成字母和数字的随机数
	    private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz"
	    	      + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	    	  /**
	    	   * Digits appear in both halves of this table, so any digit is drawn more often than
	    	   * any single letter. The table and randGen are shared by every call to
	    	   * getRandomString(int).
	    	   */
	    	  private static Random randGen = new Random();
	    
	    /**
	     * 方法说明：根据固定位数获取随机字符(字母+数字)组成的字符串
	     * <p>
	     */
	    public static final String getRandomString(int length) {
	    		// Lengths below 1 give null rather than an empty string.
	    		if (length < 1) {
	    	      return null;
	    	    }	    	      
	    	    	char[] randBuffer = new char[length];
	    	    	for (int i = 0; i < randBuffer.length; i++) {
	    	      randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
	    	    }
	    	    	return new String(randBuffer);
	    }
	   /**
	    * 纯数字随机数
	    * @return
	    */
	    public static final String getRandomString(){
	    	Random random = new Random(); 
	    	// The digit count varies from call to call, because the absolute value of the long has
	    	// no fixed width.
	    	return Math.abs(random.nextLong()) + "" ;
	    }
	    /**
	     * 截取随机数的前size-1位
	     * @param size
	     * @return
	     */
	    public static final String getRandomNum(int size) {
	    	Random random = new Random(); 
	    	// Keeps the first size-1 digits of the random long, so a size of 1 gives the empty
	    	// string.
	    	return (Math.abs(random.nextLong())+"").substring(0, size-1);
	    }
	    
		/**
		 * 编码无关，只有普通字符长度1，中文字符长度2
		 * 
		 * @param s
		 * @return
		 */
		public static int len(String s) {
			if (s == null) {
				return 0;
			}
			int len = 0;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Printable ASCII (32 to 126) counts as width 1 and every other char as 2: "ab中"
				// has width 4.
				if(c>=32 && c<=126) {
					len += 1;
				} else {
					len += 2;
				}

			}
			return len;
		}

		public static String justify(String s, int len) {
			if (len(s) > len) {
				// Cuts to width len-3 and appends "...", so the result's width is len. "abcdef"
				// with len 5 gives "ab...".
				return cut(s, len - 3) + "...";
			} else {
				return s;
			}
		}

		public static String cut(String s, int len) {
			if (s == null) {
				s = "";
			}
			int temp = 0;
			String sn = s;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if(c>=32 && c<=126) {
					temp += 1;
				} else {
					temp += 2;
				}
				// Uses the same widths as len. When the running width lands exactly on len, the
				// char is kept. When a wide char would pass len, it is dropped and a space pads
				// the width: "a中b" with len 2 gives "a ". Input that never reaches len is returned
				// whole.
				if (temp == len) {
					sn = s.substring(0, i + 1);
					break;
				} else if (temp > len) {
					sn = s.substring(0, i);
					sn += " ";
					break;
				}
			}
			return sn;
		}
		public static String getVerifytype(String type) {
			String verifystr = "";
			// type is right-padded with zeros to five chars, and each position holding "1" appends
			// that position's label in order: "101" becomes "10100" and yields the first and third
			// labels. Types longer than five chars give "".
			if (type.length() > 5) {
				return "";
			} else if (type.length() == 4) {
				type = type + "0";
			} else if (type.length() == 3) {
				type = type + "00";
			} else if (type.length() == 2) {
				type = type + "000";
			} else if (type.length() == 1) {
				type = type + "0000";
			}
			for (int i = 0; i < type.length(); i++) {
				String str = type.substring(i, i + 1).trim();
				if (str.equals("1")) {
					if (i == 0) {
						str = "[身份证OCR]";
					} else if (i == 1) {
						str = "[社保卡OCR]";
					} else if (i == 2) {
						str = "[活体识别]";
					} else if (i == 3) {
						str = "[支付宝芝麻认证]";
					} else if (i == 4) {
						str = "[社保用户名密码]";
					}
					verifystr = verifystr + str;
				}
			}
			return verifystr;
		}
		
		
	    public static void main(String[] args) {
		}
}
