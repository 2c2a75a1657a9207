/*
 * Receives an HttpRequest result on the main thread.
 */
package net;

import java.util.Map;

public interface ResponseListener {
	void onResponse(byte[] data, int responseSize, Map headers, boolean fromCache, boolean extra);

	void onError(Exception ex);

	void onNotModified(byte[] data, Map headers);
}
