/*
 * Gathers feed loading, URL building, app-key selection and diagnostics in one lazily created
 * singleton. Feed requests go through HttpRequest, and every response, error or not-modified
 * result is passed to the caller's FeedCallback through a private notify method. The URL builders
 * and diagnostics read constants from ApplicationInstance's current instance, so one must be set
 * first, which switchApp does. The app key comes first from a screenshot key and then from a
 * default key, both kept in shared preferences. Diagnostics are collected as string pairs, then
 * rendered as text and as a feedback form URL.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DiagnosticsUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.HttpRequest;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FeedService {
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static FeedService instance;
	
	/* SINGLETON CONSTRUCTOR */
	private FeedService() {
		// The constructor runs once, through getInstance, so the device fields are logged once per
		// process.
		dateFormat.setTimeZone(TimeZone.getDefault());
		Log.d("Appworks", "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
		Log.d("Appworks", "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
		Log.d("Appworks", "android.os.Build.MODEL: " + android.os.Build.MODEL);
		Log.d("Appworks", "android.os.Build.PRODUCT: " + getProductName());
		Log.d("Appworks", "android.os.Build.BRAND: " + android.os.Build.BRAND);
		Log.d("Appworks", "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
		Log.d("Appworks", "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
	}
	
	/**
	 * A null handler stores null under defaultAppKey.
	 */
	public static void saveDefaultAppKeyFrom(AppHandler handler) {
		String defaultAppKey = null;

		if (handler != null) {
			defaultAppKey = handler.appKey;
		}

		saveDefaultAppKey(defaultAppKey);
	}

	public static void saveDefaultAppKey(String defaultAppKey) {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString("defaultAppKey", defaultAppKey);
		editor.commit();
	}
	
	/**
	 * Requests from this entry point always validate SSL; callers who need other options use
	 * loadFeedWithOptions.
	 */
	public void loadFeed(final String url, final String cacheKey, final FeedCallback callback) {
		net.RequestOptions requestOptions = new net.RequestOptions();
		requestOptions.validateSsl = true;
		
		this.loadFeedWithOptions(url, cacheKey, callback, requestOptions);
	}
	
	public void loadFeedWithOptions(final String url, final String cacheKey, final FeedCallback callback, net.RequestOptions requestOptions) {
		// A missing URL is reported through the same error path as a network failure, so the
		// callback gets FeedLoadError and no request is made.
		if (url == null || url.equals("")) {
			notifyFeedLoadError(new Exception("Feed URL cannot be empty!"), url, cacheKey, callback);
			return;
		} 

        // The cache key travels to HttpRequest inside the options object; it is set only after the
        // URL check passes.
        requestOptions.cacheKey = cacheKey;
		Log.d("Appworks", "Making API feed call: " + url);

		HttpRequest.create(new net.ResponseListener() {
				@Override
				public void onResponse(byte[] data, int responseSize, Map headers, boolean fromCache, boolean extra) {
					// The bytes are decoded with the platform default charset, and null data is
					// passed on as null; the last flag is ignored.
					notifyFeedLoaded(data != null ? new String(data) : null, responseSize, headers, callback, fromCache);
				}

				@Override
				public void onError(Exception ex) {
					notifyFeedLoadError(ex, url, cacheKey, callback);
				}

				@Override
				public void onNotModified(byte[] data, Map headers) {
					notifyFeedNotModified(data != null ? new String(data) : null, headers, callback);
				}
			})
			.execute(url, null, requestOptions);
	}
	
	/**
	 * The cache is looked up by URL. A hit is reported with size -1, no headers and fromCache
	 * false; a miss goes straight to FeedLoadError.
	 */
	public void loadCachedFeed(final String url, final String cacheKey, final FeedCallback callback) {
		byte[] cachedData = null;
		if (url != null) {
			cachedData = LocalCache.getCachedFile(url);
		}

		if (cachedData != null) {
			notifyFeedLoaded(new String(cachedData), -1, null, callback, false);
		} else {
			// For example, a null URL gives "Feed cache key should not be empty!", while a URL
			// missing from the cache says "file".
			String cacheLabel = (url == null) ? "key" : "file";
			String msg = String.format("Feed cache %s should not be empty!", cacheLabel);

			callback.FeedLoadError(new Exception(msg));
		}
	}

	private void notifyFeedLoaded(String feedString, int responseSize, Map headers, final FeedCallback callback, boolean fromCache) {
		Log.d("Appworks", "Downloaded feed: \n" + feedString);
		
		callback.FeedLoaded(feedString, responseSize, headers, fromCache);
	}
	
	private void notifyFeedLoadError(Exception ex, String url, String cacheKey, final FeedCallback callback) {
		Log.d("Appworks", "Failed to download feed: " + url + " ERROR: " + ex.toString());

		String message = ex.getMessage();
		// Connection, certificate-chain and cleartext failures are also dispatched as a "sentry"
		// command with the current app key; the callback still receives the error afterwards.
		if (message != null
				&& (message.contains("Failed to connect")
				|| message.contains("Chain validation failed")
				|| message.contains("Cleartext HTTP traffic"))) {

			Bundle bundle = new Bundle();
			bundle.putString("name", "sentry");
			bundle.putString("error", String.format("SSL error: %s for %s", ex.getMessage(), url));
			bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);

			ReactPlatformBridge.dispatchCommonModuleCommand(bundle);
		}
		
		callback.FeedLoadError(ex);
	}
	
	private void notifyFeedNotModified(String cachedResponse, Map headers, final FeedCallback callback) {
		callback.FeedNotModified(cachedResponse, headers);
	}

	public String getCallbackUrl() {
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();

		// A callback_url constant wins. Otherwise the URL is built from the active app key, or
		// from the current instance's key when that is empty, with the key followed by a trailing
		// slash.
		String callbackBaseUrl = constants.get("callback_url");

		if (!StringUtil.isNotEmpty(callbackBaseUrl)) {
			String appKey = getActiveAppKey();
			if (!StringUtil.isNotEmpty(appKey)) {
				appKey = ApplicationInstance.getCurrentInstance().appKey;
			}

			callbackBaseUrl = String.format("https://callback.example/callback/%s/", appKey);
		}

		return callbackBaseUrl;
	}

	private String getOfflineFile(String filename) {
		String absoluteFilename = String.format("%s/%s", "", filename);

		if (FileUtil.fileExists(absoluteFilename)) {
			return absoluteFilename;
		}

		return null;
	}
	public String buildWrapperUrl(String url, String callbackUrl) {
		// A local file matching the URL wins and is returned as is; without a wrapper_url
		// constant, the original URL is returned unwrapped.
		String wrapperUrl = getOfflineFile(url);
		if (wrapperUrl == null) {
			HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
			wrapperUrl = constants.get("wrapper_url");

			if (wrapperUrl == null) {
				return url;
			}

			// The destination and handler values are URL-encoded. The user parameters are inserted
			// raw because they already hold their own key=value pairs joined by &.
			final String format = "%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s";
			wrapperUrl = String.format(
				format,
				wrapperUrl,
				encodeParam(url),
				getProductName(),
				"6.12.2",
				buildUserParams(),
				"YOUR_APP_KEY",
				"YOUR_API_KEY",
				"YOUR_APP_KEY",
				android.os.Build.VERSION.RELEASE,
				encodeParam(callbackUrl));
		}

		return wrapperUrl;
	}

	private String getOfflineSetupFile() {
		String assetFilename = String.format("%s/%s", "", "");
		Log.d("Appworks", "Checking to see if offline setup file exists: " + assetFilename);

		if (FileUtil.fileExists(assetFilename)) {
			return assetFilename;
		}

		return null;
	}
	
	/**
	 * A local setup file wins over the remote template, whose {{app_key}} placeholder is replaced
	 * with the given key.
	 */
	public String getSetupUrl(String appKey) {
		String url = getOfflineSetupFile();
		if (url == null) {
			url = "https://feeds.example/v3/setup/{{app_key}}".replace("{{app_key}}", appKey);

			String ssAppKey = getScreenshotAppKey();
			// Any saved screenshot key, whatever its value, adds analytics=0 to the setup URL.
			if (ssAppKey != null) {
				url = String.format("%s?analytics=0", url);
			}
		}
		return url;
	}
	
	public String getSettingsUrl() {
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		return constants.get("settings_url");
	}
	
	/**
	 * On an encoding exception, the input is returned unencoded; UTF-8 is a charset every Java
	 * platform must support. For example, "a b/c" becomes "a+b%2Fc".
	 */
	private String encodeParam(String param) {
		try {
			param = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// swallow
		}
		return param;
	}
	
	private String getProductName() {
		// For example, "Nexus 5" becomes "Nexus_5", so the value fits in the wrapper query string.
		return android.os.Build.PRODUCT.replaceAll(" ", "_");
	}

	public static void addDiagnosticInfo(List list) {
		// app diagnostics
		String currentAppKey = ApplicationInstance.getCurrentInstance().getAppKey();
		list.add(Pair.create("app build version", Build.VERSION.RELEASE));
		list.add(Pair.create("app release version", "6.12.2"));
		list.add(Pair.create("app key", "YOUR_APP_KEY"));
		// The current key is listed only when it differs from the built-in key, and push_token_url
		// only when that constant exists.
		if (!currentAppKey.equals("YOUR_APP_KEY")) {
			list.add(Pair.create("current app key", currentAppKey));
		}
		list.add(Pair.create("omni deployment description", TheChurchApp.getDeploymentDescription()));

		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		if (constants.containsKey("push_token_url")) {
			list.add(Pair.create("push_token_url", constants.get("push_token_url")));
		}
	}

	/**
	 * The order is device info, app info, app-level diagnostics from TheChurchApp, then cache
	 * data.
	 */
	public static ArrayList buildDiagnostics() {
		ArrayList<Pair<String, String>> diagnosticInfo = new ArrayList<Pair<String, String>>();

		DiagnosticsUtil.appendDeviceInfo(diagnosticInfo);

		// app diagnostics
		addDiagnosticInfo(diagnosticInfo);

		TheChurchApp.appendAppDiagnostics(diagnosticInfo);

		// cache info
		LocalCache.debugAppendCacheData(diagnosticInfo);

		return diagnosticInfo;
	}

	/**
	 * Each pair becomes "first,second" followed by \r, so ("app key","ABC") gives "app key,ABC\r".
	 */
	public static String getDiagnosticsText() {
		ArrayList diagInfo = buildDiagnostics();
		StringBuilder diagStringBuffer = new StringBuilder();

		for (Iterator it = diagInfo.iterator(); it.hasNext(); ) {
			Pair<String, String> pair = (Pair<String, String>)it.next();
			diagStringBuffer.append(pair.first);
			diagStringBuffer.append(',');
			diagStringBuffer.append(pair.second);
			diagStringBuffer.append('\r');
		}

		return diagStringBuffer.toString();
	}

	public static String getFeedbackUrl() {
		String diagString = getDiagnosticsText();

		// All slashes are stripped and each \r becomes a comma, so "os,1/2\r" turns into "os,12,"
		// before being URL-encoded into the form field.
		diagString = diagString.replaceAll("/", "");
		diagString = diagString.replaceAll("\r", ",");
		diagString = DiagnosticsUtil.encodeForUrl(diagString);

		return String.format("https://forms.example/forms/feedback/def/field139=%s", diagString);
	}

	/**
	 * The screenshot key is used unless it is missing or equals the built-in key; the fallback
	 * defaults to an empty string, so the result is never null.
	 */
	public static String getActiveAppKey() {
		// find the active appKey ************************************************************
		String assumedAppKey = getScreenshotAppKey();

		// if screenshot is suspect, try to fetch the default appkey from the prefs
		if (assumedAppKey == null || assumedAppKey.equals("YOUR_APP_KEY")) {
			final SharedPreferences prefs = TheChurchApp.getPreferences();
			assumedAppKey = prefs.getString("defaultAppKey", "");
		}

		return assumedAppKey;
	}

	public static String getScreenshotAppKey() {
		return TheChurchApp.getPreferences().getString("SCREENSHOT_APP_KEY", null);
	}

	private String buildUserParams() {
		String uid = AppUtil.getUid();
		String suiid = AppUtil.getSuiid();

		// The uid is included only when it is non-null; suiid is always included.
		if (uid != null) {
			return String.format("uid=%s&suiid=%s", uid, suiid);
		} else {
			return String.format("suiid=%s", suiid);
		}
	}

	/**
	 * An empty key is logged and returns without changing the current instance.
	 */
	public void switchApp(Context context, String appKey, AppLoadListener appLoadListener) {
		if (StringUtil.isEmpty(appKey)) {
			Log.d("Appworks", "App Key Missing");
			return;
		}

		// The previous key is read before the switch so that the change can be detected
		// afterwards.
		String prevAppKey = ApplicationInstance.getCurrentInstance().appKey;

		final ApplicationInstance instance = ApplicationInstance.getInstance(appKey);
		ApplicationInstance.setCurrentInstance(instance);

		final String newAppKey = instance.appKey;

		// notify other components about the appkey change
		if (prevAppKey != null && !ObjectUtil.safeEquals(prevAppKey, newAppKey) && !ObjectUtil.safeEquals(prevAppKey, "YOUR_APP_KEY") && !ObjectUtil.safeEquals(newAppKey, "YOUR_APP_KEY")) {
			Intent activeAppKeyChangedIntent = new Intent("ActiveAppKeyChanged");
			activeAppKeyChangedIntent.putExtra("prevAppKey", prevAppKey);
			LocalBroadcastManager.getInstance(TheChurchApp.getContext()).sendBroadcast(activeAppKeyChangedIntent);
		}



		// Loading starts only after the instance is current and the broadcast has gone out.
		instance.load(context, appLoadListener);
	}

	public static Boolean getFalse() {
		return false;
	}

	/**
	 * The comparison ignores case, so "abc" matches an active key of "ABC". A null handler, a null
	 * handler key or an empty active key gives false.
	 */
	public static boolean isActiveApp(AppHandler handler) {
		final String currentAppKey = FeedService.getActiveAppKey();
		final boolean isAppKeyFound = StringUtil.isNotEmpty(currentAppKey);
		return handler != null &&
				handler.appKey != null &&
				isAppKeyFound &&
				handler.appKey.equalsIgnoreCase(currentAppKey);
	}
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static FeedService getInstance() {
		if (instance == null) {
			instance = new FeedService();
		}
		
		return instance;
	}

}
