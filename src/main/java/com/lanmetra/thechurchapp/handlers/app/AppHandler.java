/*
 * Carries one app key; the tests build these to pass to FeedService.
 */
package com.lanmetra.thechurchapp.handlers.app;

public class AppHandler {
	public String appKey;
}
