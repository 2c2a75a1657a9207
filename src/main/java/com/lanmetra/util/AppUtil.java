/*
 * Small helpers on the keyboard and the app's preferences: getUid reads a saved id, getSuiid makes
 * one on first use.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.UUID;

public class AppUtil {
	public static void setupKeyboard(EditText field, Activity activity) {
		field.requestFocus();
		// Asks for the keyboard to show when the window gets focus; the field is focused first so
		// typing goes to it.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * The signed-in user's id, or null when nobody signed in. Signing in is not part of this app.
	 */
	public static String getUid() {
		return TheChurchApp.getPreferences().getString("uid", null);
	}

	// made once per install
	public static String getSuiid() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		String suiid = prefs.getString("suiid", null);
		if (suiid == null) {
			suiid = UUID.randomUUID().toString();
			// commit writes before returning, so a second call right after this one reads the same
			// id.
			prefs.edit().putString("suiid", suiid).commit();
		}
		return suiid;
	}
}
