/*
 * Runs one HTTP GET per execute call, as a conditional request against the feed cache. execute
 * starts a new thread that calls fetch, which does the connection and the cache reads and writes
 * there and returns the listener call as a Runnable. That Runnable is posted to the main looper,
 * so the listener always runs on the main thread, once per request.
 */
package com.lanmetra.util;

import android.os.Handler;
import android.os.Looper;

import com.lanmetra.util.cache.LocalCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.RequestOptions;
import net.ResponseListener;

/**
 * A GET on a background thread, its result handed to the listener on the main thread. No
 * request headers are sent yet: the only caller passes none.
 */
public class HttpRequest {
	private final ResponseListener listener;

	private HttpRequest(ResponseListener listener) {
		this.listener = listener;
	}

	public static HttpRequest create(ResponseListener listener) {
		return new HttpRequest(listener);
	}

	public void execute(final String url, final Map<String, String> headers, final RequestOptions options) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(() -> mainHandler.post(fetch(url, options))).start();
	}

	/**
	 * Returns the listener call for the result. With a cacheKey, a 2xx body is kept under the URL.
	 * A refused or timed-out connection is reported as "Failed to connect to <url>" everywhere.
	 */
	private Runnable fetch(String url, RequestOptions options) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Must come before getResponseCode, which opens the connection; only HTTPS connections
			// are changed.
			if (!options.validateSsl && connection instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) connection);
			}
			File cached = LocalCache.getFile(url);
			// Asks for a 304 only when a kept body exists; the date sent is the cache file's time
			// of last write.
			if (cached.isFile()) {
				connection.setIfModifiedSince(cached.lastModified());
			}

			final int status = connection.getResponseCode();
			final Map responseHeaders = connection.getHeaderFields();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				final byte[] data = LocalCache.getCachedFile(url);
				return () -> listener.onNotModified(data, responseHeaders);
			}
			// Any other status, such as 404, becomes an IOException reading "HTTP 404 for <url>",
			// which the last catch hands to onError.
			if (status < 200 || status > 299) {
				throw new IOException(String.format("HTTP %d for %s", status, url));
			}

			final byte[] data = readAll(connection.getInputStream());
			if (options.cacheKey != null) {
				// A failure to write the cache lands in the last catch, so onError is called
				// although the body was read.
				LocalCache.putCachedFile(url, data);
			}
			return () -> listener.onResponse(data, data.length, responseHeaders, false, false);
		} catch (ConnectException | SocketTimeoutException ex) {
			final IOException failed = new IOException("Failed to connect to " + url, ex);
			return () -> listener.onError(failed);
		} catch (final Exception ex) {
			return () -> listener.onError(ex);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads 8 KB at a time until read returns -1 at the end of the stream.
		for (int count; (count = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private static void trustAll(HttpsURLConnection connection) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) { }

			@Override
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		connection.setSSLSocketFactory(ssl.getSocketFactory());
		connection.setHostnameVerifier((hostname, session) -> true);
	}
}
