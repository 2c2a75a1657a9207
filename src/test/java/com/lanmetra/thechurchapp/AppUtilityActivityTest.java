/*
 * Drives the launcher code screen, AppUtilityActivity, against the local feed server. A typed code
 * is upper-cased, saved as "apputility_last_code" and loaded through MainActivity.loadApp, whose
 * error toast names the code. The tests check the screen's views, that a launch_arguments file
 * submits the saved code, and that a known code opens MainActivity while an unknown one leaves the
 * stack as it was.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityActivityTest extends TestSupport {
	@Before
	public void saveCode() {
		// Every test starts with "OLD" saved, which the input field shows and an autostart
		// submits.
		TheChurchApp.getPreferences().edit().putString("apputility_last_code", "OLD").commit();
	}

	// the code is unknown to the feed server, so loadApp names it in its message
	private static void assertSubmitted(String code, int toasts) throws Exception {
		// Checked without waiting: the code is saved as soon as it is submitted, before its load
		// ends.
		assertEquals(code, TheChurchApp.getPreferences().getString("apputility_last_code", null));
		// Toast counts add up within a test, so the second submit in one test waits for 2.
		await(() -> ShadowToast.shownToastCount() == toasts);
		assertEquals("Could not load the app for code " + code, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenShowsItsViewsAndSubmitsTheTypedCode() throws Exception {
		AppUtilityActivity activity = launch().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals("Version 6.12.2", ((TextView) activity.findViewById(R.id.utility_version)).getText().toString());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(((TextView) activity.findViewById(R.id.utility_copyright)).getText().toString().contains(year));
		EditText input = activity.findViewById(R.id.utility_input);
		assertEquals("OLD", input.getText().toString());

		// a Turkish device upper-cases "i" to a dotted capital
		Locale.setDefault(new Locale("tr", "TR"));
		// The expected "ABI" has a plain I, so the screen must upper-case without using the
		// default locale.
		input.setText("abi");
		activity.findViewById(R.id.utility_submit).performClick();
		assertSubmitted("ABI", 1);
		input.setText("def");
		// The keyboard's send action submits just as the button does.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertSubmitted("DEF", 2);
	}

	@Test
	public void launchArgumentsSubmitTheSavedCode() throws Exception {
		File arguments = new File(TheChurchApp.getContext().getFilesDir(), "launch_arguments");
		// One line, "autostart", which becomes the only launch argument.
		Files.write(arguments.toPath(), "autostart\n".getBytes());
		launch();
		assertSubmitted("OLD", 1);
	}

	@Test
	public void codeOpensItsAppAndUnknownCodeStays() throws Exception {
		ActivityController<AppUtilityActivity> screen = launch();
		AppUtilityActivity activity = screen.get();
		// Waits until the current instance, the default app, has its setup constants.
		await(() -> ApplicationInstance.getCurrentInstance().getConstants().containsKey("settings_url"));
		EditText input = activity.findViewById(R.id.utility_input);
		input.setText("grace");
		activity.findViewById(R.id.utility_submit).performClick();
		ShadowActivity shadow = shadowOf(activity);
		await(() -> shadow.peekNextStartedActivity() != null);

		Intent started = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://feeds.example/v3/settings/GRACE", ApplicationInstance.getCurrentInstance().getConstants().get("settings_url"));
		// The started Intent opens MainActivity, whose title is the current key, "GRACE".
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
		assertEquals("GRACE", main.get().getTitle().toString());
		// finish comes before destroy so that isFinishing is true and onDestroy pops GRACE; the
		// settings URL then follows YOUR_APP_KEY again.
		main.get().finish();
		main.pause().stop().destroy();
		assertEquals("https://feeds.example/v3/settings/YOUR_APP_KEY", FeedService.getInstance().getSettingsUrl());

		input.setText("nope");
		activity.findViewById(R.id.utility_submit).performClick();
		assertSubmitted("NOPE", 1);
		assertNull(shadow.getNextStartedActivity());
		// onAppLoadError pops the failed instance only if it is on top, so YOUR_APP_KEY stays
		// current.
		assertEquals("YOUR_APP_KEY", ApplicationInstance.getCurrentInstance().appKey);

		activity.finish();
		screen.pause().stop().destroy();
		// Destroying the finished code screen as well leaves the stack empty.
		assertEquals(0, ApplicationInstance.getInstanceCount());
	}
}
