/*
 * Null-tolerant emptiness checks; a string of spaces such as " " counts as not empty.
 */
package com.lanmetra.util;

public class StringUtil {
	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
