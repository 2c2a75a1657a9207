/*
 * Maps each URL to one file in a feeds folder under the app's cache folder, named by the
 * name-based UUID of the URL's bytes, so the same URL always gives the same file name. HttpRequest
 * reads that file's time for If-Modified-Since, writes the file after a 2xx when it has a
 * cacheKey, and reads it back on a 304.
 */
package com.lanmetra.util.cache;

import android.util.Pair;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/**
 * Feed bodies kept as files in the app's cache folder, one per URL.
 */
public class LocalCache {
	private static File getFolder() {
		return new File(TheChurchApp.getContext().getCacheDir(), "feeds");
	}

	// the file for a URL, whether or not it exists; its time is when the body was kept
	public static File getFile(String url) {
		return new File(getFolder(), UUID.nameUUIDFromBytes(url.getBytes()).toString());
	}

	public static byte[] getCachedFile(String url) {
		try {
			File file = getFile(url);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException ex) {
			Log.d("Appworks", "Failed to read cached feed: " + url, ex);
			return null;
		}
	}

	public static void putCachedFile(String url, byte[] data) throws IOException {
		// The folder may not exist before the first write; Files.write replaces any earlier body
		// and renews the file's time.
		getFolder().mkdirs();
		Files.write(getFile(url).toPath(), data);
	}

	public static void debugAppendCacheData(List<Pair<String, String>> list) {
		// Null until the folder is made, which counts as 0 feeds and 0 bytes.
		File[] files = getFolder().listFiles();
		long bytes = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			bytes += files[i].length();
		}
		list.add(Pair.create("cached feeds", String.valueOf(files != null ? files.length : 0)));
		list.add(Pair.create("cached bytes", String.valueOf(bytes)));
	}
}
