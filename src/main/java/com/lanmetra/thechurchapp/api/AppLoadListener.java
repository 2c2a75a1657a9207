/*
 * The two outcomes of an app load; ApplicationInstance.setup calls exactly one of them,
 * onAppLoaded only after the constants are stored.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener {
	void onAppLoaded(ApplicationInstance instance);

	void onAppLoadError(ApplicationInstance instance, AppLoadContext currentContext, Exception ex);
}
