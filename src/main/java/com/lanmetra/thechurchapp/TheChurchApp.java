/*
 * Holds process-wide state for the app. onCreate stores the Application in a static field, and the
 * static helpers reach the context, the private "TheChurchApp" preferences, the launch_arguments
 * file and the package info through it, so none of them may be called before onCreate.
 * loadLaunchArguments fills the shared launchArguments list, which appendAppDiagnostics later
 * reports.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;
import android.view.inputmethod.InputMethodManager;

import com.lanmetra.util.ApplicationInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TheChurchApp extends Application {
	// the lines of the file launch_arguments in the app's files folder, as last loaded
	public static final ArrayList<String> launchArguments = new ArrayList<String>();
	private static TheChurchApp context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	public static Context getContext() {
		return context;
	}

	public static SharedPreferences getPreferences() {
		return context.getSharedPreferences("TheChurchApp", Context.MODE_PRIVATE);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void loadLaunchArguments() {
		// Cleared first, so a missing or unreadable file leaves the list empty rather than keeping
		// old lines; a file holding "autostart\n" gives the one entry "autostart".
		launchArguments.clear();
		File file = new File(context.getFilesDir(), "launch_arguments");
		try {
			if (file.isFile()) {
				launchArguments.addAll(Files.readAllLines(file.toPath()));
			}
		} catch (IOException ex) {
			Log.d("Appworks", "Failed to read launch arguments", ex);
		}
	}

	public static String getDeploymentDescription() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.packageName + " " + info.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// Reached when the package manager has no info for the app; the result then lacks the
			// version.
			return context.getPackageName();
		}
	}

	public static void appendAppDiagnostics(List<Pair<String, String>> list) {
		// Three name/value pairs in this order; with the default app and GRACE both loaded, the
		// count reads "2".
		list.add(Pair.create("loaded apps", String.valueOf(ApplicationInstance.getInstanceCount())));
		list.add(Pair.create("default app key", getPreferences().getString("defaultAppKey", "")));
		list.add(Pair.create("launch arguments", String.join(" ", launchArguments)));
	}
}
