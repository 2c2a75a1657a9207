/*
 * Wraps java.io.File for a single existence check by path.
 */
package com.lanmetra.util;

import java.io.File;

public class FileUtil {
	/**
	 * True only for an existing regular file; a folder such as "/" does not count.
	 */
	public static boolean fileExists(String path) {
		return new File(path).isFile();
	}
}
