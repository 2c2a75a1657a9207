/*
 * Keeps the loaded apps as a process-wide stack in one static list and loads each app's setup
 * constants. getInstance only builds an instance; setCurrentInstance pushes it, popInstance drops
 * the top and getCurrentInstance reads it, so callers must pair pushes and pops. load asks
 * FeedService for the setup feed and hands the body, fresh or kept from a 304, to setup, which
 * copies the feed's "constants" object into the instance's map before telling the listener.
 */
package com.lanmetra.util;

import android.content.Context;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One loaded app. The loaded apps form a stack, one per open screen; the top is the current one.
 */
public class ApplicationInstance {
	private static final ArrayList<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();

	public final String appKey;
	private final HashMap<String, String> constants = new HashMap<String, String>();

	private ApplicationInstance(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * Always a new, unpushed instance: two calls with "K1" give two separate instances with
	 * separate constants.
	 */
	public static ApplicationInstance getInstance(String appKey) {
		return new ApplicationInstance(appKey);
	}

	// pushes the instance, making it the current one
	public static void setCurrentInstance(ApplicationInstance instance) {
		instances.add(instance);
	}

	// the top, or an instance with no key while the stack is empty
	public static ApplicationInstance getCurrentInstance() {
		// The keyless fallback is new on each call and never pushed, so constants put into it are
		// lost and a popInstance after it leaves the stack as it was.
		return instances.isEmpty() ? new ApplicationInstance(null) : instances.get(instances.size() - 1);
	}

	public static int getInstanceCount() {
		return instances.size();
	}

	public static void popInstance() {
		if (!instances.isEmpty()) {
			instances.remove(instances.size() - 1);
		}
	}

	// never null: an instance with no key gives ""
	public String getAppKey() {
		return appKey != null ? appKey : "";
	}

	/**
	 * The live map, not a copy: setup fills it in place, and callers see the change.
	 */
	public HashMap<String, String> getConstants() {
		return constants;
	}

	/**
	 * Fetches the setup feed and takes its constants. A 304 reuses the body kept from the last
	 * fetch.
	 */
	public void load(Context context, final AppLoadListener listener) {
		final FeedService service = FeedService.getInstance();
		service.loadFeed(service.getSetupUrl(appKey), appKey, new FeedCallback() {
			@Override
			public void FeedLoaded(String feedString, int responseSize, Map headers, boolean fromCache) {
				setup(feedString, listener);
			}

			@Override
			public void FeedLoadError(Exception ex) {
				listener.onAppLoadError(ApplicationInstance.this, new AppLoadContext(), ex);
			}

			@Override
			public void FeedNotModified(String cachedResponse, Map headers) {
				setup(cachedResponse, listener);
			}
		});
	}

	private void setup(String feedString, AppLoadListener listener) {
		try {
			// Throws JSONException when the body is not JSON or has no "constants" object; names
			// copied before a later failure stay in the map, and names from an earlier load are
			// overwritten, not cleared.
			JSONObject feedConstants = new JSONObject(feedString).getJSONObject("constants");
			for (Iterator<String> it = feedConstants.keys(); it.hasNext(); ) {
				String name = it.next();
				constants.put(name, feedConstants.getString(name));
			}
		} catch (JSONException ex) {
			listener.onAppLoadError(this, new AppLoadContext(), ex);
			// Returning here keeps a failed load from also calling onAppLoaded.
			return;
		}
		listener.onAppLoaded(this);
	}
}
