/*
 * Hands a command bundle to the React side as a local broadcast, which LocalBroadcastManager
 * delivers later on the main thread; the tests catch one named "sentry" after feed errors.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The React side is not part of this app: its commands go out as "CommonModuleCommand" local
 * broadcasts with the bundle as extras.
 */
public class ReactPlatformBridge {
	public static void dispatchCommonModuleCommand(Bundle bundle) {
		Intent intent = new Intent("CommonModuleCommand");
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(TheChurchApp.getContext()).sendBroadcast(intent);
	}
}
