/*
 * Null and the empty string both count as empty. A string of spaces does not.
 */
package net.talveto.utils;

/**
 * 字符串工具类
 *
 */
public final class StringHelper {

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
