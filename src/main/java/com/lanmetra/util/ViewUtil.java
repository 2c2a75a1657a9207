/*
 * Holds a single static refresh method for callers to invoke.
 */
package com.lanmetra.util;

public class ViewUtil {
	/**
	 * Nothing in the app says what is refreshed here, so this does nothing yet.
	 */
	public static void refresh() {
	}
}
