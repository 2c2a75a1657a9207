package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The base of the tests: starts the feed server's stand-in once for the run, opens the launcher
 * screen as the manifest names it, and waits for what is handed to the main thread.
 */
abstract class TestSupport {
	@BeforeClass
	public static void startFeedServer() throws Exception {
		// Anything already accepting connections on that port, such as a server started for an
		// earlier test class, is taken as the feed server.
		if (listening()) {
			return;
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FeedServer.java")
			.redirectErrorStream(true).redirectOutput(new File("target/feed-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 150 times at 200 ms, about 30 seconds, and goes on either way.
		for (int i = 0; i < 150 && !listening(); i++) {
			Thread.sleep(200);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 seconds; it returns without failing on time-out, so
		// the caller's next assertion fails instead.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			// Runs what is queued on the main looper, such as the listener calls HttpRequest
			// posts, on this thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the loaded apps are process-wide: each test starts with none
	@Before
	public void popAllInstances() {
		while (ApplicationInstance.getInstanceCount() > 0) {
			ApplicationInstance.popInstance();
		}
	}

	static ActivityController<AppUtilityActivity> launch() {
		Context context = TheChurchApp.getContext();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AppUtilityActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppUtilityActivity.class, intent).setup();
	}

	static List<Intent> listen(String action) {
		final List<Intent> received = new ArrayList<Intent>();
		// LocalBroadcastManager delivers on the main looper, so the list only grows inside await.
		LocalBroadcastManager.getInstance(TheChurchApp.getContext()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}
}
