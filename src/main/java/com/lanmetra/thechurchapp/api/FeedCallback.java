/*
 * The three outcomes of a feed fetch; ApplicationInstance.load sends both the fresh body and the
 * kept 304 body to setup.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

public interface FeedCallback {
	void FeedLoaded(String feedString, int responseSize, Map headers, boolean fromCache);

	void FeedLoadError(Exception ex);

	// the server answered 304: cachedResponse is the body kept from the last fetch
	void FeedNotModified(String cachedResponse, Map headers);
}
