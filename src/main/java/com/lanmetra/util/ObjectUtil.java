/*
 * A static equality helper that delegates to Objects.equals.
 */
package com.lanmetra.util;

import java.util.Objects;

public class ObjectUtil {
	/**
	 * Null-safe: two nulls are equal, a null and a value are not.
	 */
	public static boolean safeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
