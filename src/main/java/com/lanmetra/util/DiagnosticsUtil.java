/*
 * Helpers for the feedback diagnostics: three device pairs from Build, and Uri.encode, which
 * percent-encodes "/" too, so "a/b" becomes "a%2Fb".
 */
package com.lanmetra.util;

import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import java.util.List;

public class DiagnosticsUtil {
	public static void appendDeviceInfo(List<Pair<String, String>> list) {
		list.add(Pair.create("device manufacturer", Build.MANUFACTURER));
		list.add(Pair.create("device model", Build.MODEL));
		list.add(Pair.create("os version", Build.VERSION.RELEASE));
	}

	public static String encodeForUrl(String text) {
		return Uri.encode(text);
	}
}
