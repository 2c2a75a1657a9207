/*
 * One screen-size check, read from the current configuration through the app context that
 * TheChurchApp.onCreate sets.
 */
package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;

public class DeviceUtil {
	/**
	 * A tablet is a device whose smallest screen width is 600dp or more.
	 */
	public static boolean isTablet() {
		return TheChurchApp.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
