/*
 * Opens an app in its own screen. loadApp asks FeedService.switchApp to load the key, starts
 * MainActivity with the given flags once onAppLoaded fires, and on onAppLoadError drops the failed
 * instance and shows a toast naming the key. Each MainActivity is paired with the top entry of the
 * ApplicationInstance stack: it takes its title from that entry and pops it when the screen
 * finishes.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Shows the current app. Its content comes from a renderer that is not part of this app, so it
 * shows the app's key as its title.
 */
public class MainActivity extends AppCompatActivity {
	// opens the app once loaded, with the given Intent flags; a failed one is popped and named
	public static void loadApp(final String appKey, final Activity activity, final int flags) {
		FeedService.getInstance().switchApp(activity, appKey, new AppLoadListener() {
			@Override
			public void onAppLoaded(ApplicationInstance instance) {
				Intent intent = new Intent(activity, MainActivity.class);
				intent.setFlags(flags);
				activity.startActivity(intent);
			}

			@Override
			public void onAppLoadError(ApplicationInstance instance, AppLoadContext currentContext, Exception ex) {
				// Pops only when the failed instance is still on top, so an instance pushed over
				// it stays; in the tests a failed "NOPE" leaves YOUR_APP_KEY current.
				if (ApplicationInstance.getCurrentInstance() == instance) {
					ApplicationInstance.popInstance();
				}
				String message = activity.getString(R.string.utility_load_error, appKey);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(ApplicationInstance.getCurrentInstance().getAppKey());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// pop the shown instance only when the screen is really closing
		if (isFinishing()) {
			// A rotation destroys the screen without finishing it, and the recreated screen needs
			// the same top entry.
			ApplicationInstance.popInstance();
		}
	}
}
