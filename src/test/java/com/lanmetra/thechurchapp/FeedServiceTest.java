/*
 * Checks FeedService through the local feed server: fresh, 304 and cached loads, app switching,
 * error messages, the setup, callback, settings, wrapper and feedback URLs built from loaded
 * constants, and how the active app key is chosen. Most tests call FeedService directly with a
 * Result that turns each callback into one line of text; an asynchronous load is awaited until
 * that text is set, while loadCachedFeed is read right away.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest extends TestSupport {
	private static final String SETUP_URL = "https://feeds.example/v3/setup/GRACE";
	private final FeedService service = FeedService.getInstance();

	// records what a feed call reports, e.g. "loaded 250: body"
	static class Result implements FeedCallback {
		String text;

		@Override
		public void FeedLoaded(String feedString, int responseSize, Map headers, boolean fromCache) {
			// The ": " appears only when headers are given, so a cached load without them reads
			// "loaded -1<body>".
			text = "loaded " + responseSize + (headers != null ? ": " : "") + feedString;
		}

		@Override
		public void FeedLoadError(Exception ex) {
			text = "error: " + ex.getMessage();
		}

		@Override
		public void FeedNotModified(String cachedResponse, Map headers) {
			text = "notModified: " + cachedResponse;
		}
	}

	private String load(String url, String cacheKey, boolean validateSsl) throws Exception {
		Result result = new Result();
		net.RequestOptions options = new net.RequestOptions();
		options.validateSsl = validateSsl;
		service.loadFeedWithOptions(url, cacheKey, result, options);
		await(() -> result.text != null);
		return result.text;
	}

	private String loadCached(String url) {
		Result result = new Result();
		service.loadCachedFeed(url, "GRACE", result);
		// Read without waiting: the test expects loadCachedFeed to report before it returns.
		return result.text;
	}

	// the code screen loads the default app, then GRACE is loaded over it
	private void loadGrace() throws Exception {
		// Each wait checks whichever instance is on top at that moment for a "wrapper_url"
		// constant.
		AppUtilityActivity activity = launch().get();
		await(() -> ApplicationInstance.getCurrentInstance().getConstants().containsKey("wrapper_url"));
		MainActivity.loadApp("GRACE", activity, 0);
		await(() -> ApplicationInstance.getCurrentInstance().getConstants().containsKey("wrapper_url"));
	}

	private static void setPreference(String name, String value) {
		TheChurchApp.getPreferences().edit().putString(name, value).commit();
	}

	private static AppHandler handler(String appKey) {
		AppHandler handler = new AppHandler();
		handler.appKey = appKey;
		return handler;
	}

	@Test
	public void feedIsLoadedThenNotModifiedThenReadFromCache() throws Exception {
		// The path is relative to the project folder, where FeedServer reads the same file.
		String body = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/feeds/GRACE.json")));
		// First load: a 200 with the body, which the non-null cache key keeps under the URL.
		assertEquals("loaded " + body.length() + ": " + body, load(SETUP_URL, "GRACE", true));
		// The second load sends the cache file's time as If-Modified-Since; FeedServer answers 304
		// because that time is not older than GRACE.json's, and the kept body comes back.
		assertEquals("notModified: " + body, load(SETUP_URL, "GRACE", true));
		// The cached load gives size -1 and no headers, hence no ": ".
		assertEquals("loaded -1" + body, loadCached(SETUP_URL));
	}

	@Test
	public void switchBetweenTwoAppsBroadcastsTheChange() throws Exception {
		List<Intent> changes = listen("ActiveAppKeyChanged");
		AppUtilityActivity screen = launch().get();
		// The screen is passed as the load listener, and the three switches start back to back.
		service.switchApp(screen, "GRACE", screen);
		service.switchApp(screen, "OTHER", screen);
		service.switchApp(screen, "", screen);
		await(() -> !changes.isEmpty());

		assertEquals("OTHER", ApplicationInstance.getCurrentInstance().appKey);
		// One change broadcast, carrying the key it switched away from as prevAppKey.
		assertEquals(1, changes.size());
		assertEquals("GRACE", changes.get(0).getStringExtra("prevAppKey"));
		// GRACE's load ends here, so it keeps no body in the next test's cache
		ApplicationInstance.popInstance();
		// Waits until the instance left on top has its setup constants.
		await(() -> ApplicationInstance.getCurrentInstance().getConstants().containsKey("settings_url"));
	}

	@Test
	public void feedErrorsReachTheCallback() throws Exception {
		List<Intent> commands = listen("CommonModuleCommand");
		assertEquals("error: Feed URL cannot be empty!", load("", "GRACE", true));
		assertEquals("error: HTTP 404 for https://feeds.example/v3/setup/NOPE", load("https://feeds.example/v3/setup/NOPE", null, true));
		assertTrue(load("https://127.0.0.1/v3/setup/GRACE", null, true).startsWith("error: "));
		// The same host loads once validateSsl is false and HttpRequest accepts any certificate
		// and host name.
		assertTrue(load("https://127.0.0.1/v3/setup/GRACE", null, false).startsWith("loaded "));
		// Nothing listens on port 1, so the refused connection gets HttpRequest's wrapped message.
		assertEquals("error: Failed to connect to https://localhost:1/", load("https://localhost:1/", null, true));
		await(() -> !commands.isEmpty());
		assertEquals(1, commands.size());
		// Exactly one CommonModuleCommand, named "sentry", is expected from the errors above.
		assertEquals("sentry", commands.get(0).getStringExtra("name"));

		// A null key and a URL with no kept body both report at once, without an await.
		assertEquals("error: Feed cache key should not be empty!", loadCached(null));
		assertEquals("error: Feed cache file should not be empty!", loadCached(SETUP_URL));
	}

	@Test
	public void urlsComeFromTheLoadedSetup() throws Exception {
		loadGrace();
		// The setup URL takes the key it is given, K1, not the current app's key.
		assertEquals("https://feeds.example/v3/setup/K1", service.getSetupUrl("K1"));
		assertEquals("https://callback.example/callback/GRACE/", service.getCallbackUrl());
		assertEquals("https://feeds.example/v3/settings/GRACE", service.getSettingsUrl());

		// Destination and handler are percent-encoded; appkey and key keep YOUR_APP_KEY although
		// GRACE is current.
		String wrapper = service.buildWrapperUrl("https://a.example/p?q=1", "https://cb.example/");
		// Read after the first build: "suiid" is the preference that AppUtil.getSuiid makes on
		// first use.
		String suiid = TheChurchApp.getPreferences().getString("suiid", null);
		String head = "https://wrapper.example/wrap?destination=https%3A%2F%2Fa.example%2Fp%3Fq%3D1&device=" + Build.PRODUCT + "&v=android_tca_6.12.2&";
		String tail = "&appkey=YOUR_APP_KEY&key=YOUR_API_KEY_YOUR_APP_KEY&os_v=" + Build.VERSION.RELEASE + "&handler=https%3A%2F%2Fcb.example%2F";
		assertEquals(head + "suiid=" + suiid + tail, wrapper);
		setPreference("uid", "U7");
		// A saved uid goes just before suiid.
		assertEquals(head + "uid=U7&suiid=" + suiid + tail, service.buildWrapperUrl("https://a.example/p?q=1", "https://cb.example/"));

		setPreference("SCREENSHOT_APP_KEY", "SHOT");
		// With SCREENSHOT_APP_KEY set to "SHOT", setup URLs gain ?analytics=0.
		assertEquals("https://feeds.example/v3/setup/K1?analytics=0", service.getSetupUrl("K1"));
	}

	@Test
	public void urlsFallBackWithoutTheirConstants() {
		// K1 is pushed but never loaded, so it has no constants.
		ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("K1"));
		assertEquals("https://callback.example/callback/K1/", service.getCallbackUrl());
		FeedService.saveDefaultAppKey("DEF");
		// A saved default key takes the place of the current key.
		assertEquals("https://callback.example/callback/DEF/", service.getCallbackUrl());
		assertEquals("https://a.example/", service.buildWrapperUrl("https://a.example/", "https://cb.example/"));
	}

	@Test
	public void feedbackUrlHoldsTheDiagnosticsInOrder() throws Exception {
		loadGrace();
		String prefix = "https://forms.example/forms/feedback/def/field139=";
		String url = FeedService.getFeedbackUrl();
		assertTrue(url.startsWith(prefix));

		// The diagnostics follow the prefix as encoded text; decoded, they read as name,value
		// pairs joined by commas.
		String text = Uri.decode(url.substring(prefix.length()));
		assertFalse(text.contains("/"));
		int device = text.indexOf("device model," + Build.MODEL + ",");
		int keys = text.indexOf("app key,YOUR_APP_KEY,current app key,GRACE,");
		// "2" because two apps are loaded, the default and GRACE, and two setup feeds are kept in
		// LocalCache.
		int extras = text.indexOf("loaded apps,2,");
		int cache = text.indexOf("cached feeds,2,");
		// Device info first, then the keys, then TheChurchApp's extras, then LocalCache's counts.
		assertTrue(text, 0 <= device && device < keys && keys < extras && extras < cache);
	}

	@Test
	public void activeKeyFollowsScreenshotKeyThenSavedDefault() {
		FeedService.saveDefaultAppKeyFrom(handler("DEF"));
		assertEquals("DEF", FeedService.getActiveAppKey());
		setPreference("SCREENSHOT_APP_KEY", "SHOT");
		// A saved SCREENSHOT_APP_KEY wins over the default, except when it equals YOUR_APP_KEY.
		assertEquals("SHOT", FeedService.getActiveAppKey());
		setPreference("SCREENSHOT_APP_KEY", "YOUR_APP_KEY");
		assertEquals("DEF", FeedService.getActiveAppKey());
		FeedService.saveDefaultAppKeyFrom(null);
		// After saving from a null handler, the active key is the empty string.
		assertEquals("", FeedService.getActiveAppKey());
	}

	@Test
	public void isActiveAppComparesKeysIgnoringCase() {
		assertFalse(FeedService.isActiveApp(handler("GRACE")));
		FeedService.saveDefaultAppKey("GRACE");
		assertTrue(FeedService.isActiveApp(handler("grace")));
		assertFalse(FeedService.isActiveApp(handler("OTHER")));
		assertFalse(FeedService.isActiveApp(handler(null)));
		assertFalse(FeedService.isActiveApp(null));
	}
}
