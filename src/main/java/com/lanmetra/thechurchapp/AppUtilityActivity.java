/*
 * Presents a screen where the user types an app code and loads the app it names. onCreate keeps
 * phones in portrait, hides the action bar, switches to the default app when no application
 * instance exists, and then wires the input field and submit button. Both the keyboard send action
 * and the button lead to submit. submit saves the upper-cased code in shared preferences, where
 * setupInputField reads it back on the next start, and passes it to MainActivity.loadApp. When
 * launch arguments are present, the saved code is submitted straight away without waiting for the
 * user.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;

import java.util.Calendar;
import java.util.Locale;

public class AppUtilityActivity extends AppCompatActivity implements AppLoadListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets keep whatever orientation the system chooses; only phones are locked.
		if (DeviceUtil.isTablet() == false) {
			// lock the orientation to portrait (either way up)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// hide the default actionbar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// with no loaded instance, load the default app
		if (ApplicationInstance.getInstanceCount() <= 0) {
			// This activity is passed as the load listener, but both of its callbacks are empty,
			// so the outcome of this default load is not acted on here.
			FeedService.getInstance().switchApp(this, "YOUR_APP_KEY", this);
		}

		// The layout must be inflated before the setup calls below, because each of them finds its
		// views by id and would get null otherwise.
		setContentView(R.layout.utility);

		// The submit button's listener is set before setupInputField, so a keyboard send action
		// can already trigger it through performClick.
		setupKeyboard();
		setupSubmitButton();
		setupInputField();
		showVersion();
		showCopyright();
		ViewUtil.refresh();

		// setupInputField has already restored the last saved code, so an automatic submit here
		// loads that code.
		TheChurchApp.loadLaunchArguments();
		if (TheChurchApp.launchArguments.size() > 0) {
			submit();
		}
	}
	
	@Override
	public void onAppLoaded(ApplicationInstance instance) { }

	@Override
	public void onAppLoadError(ApplicationInstance instance, AppLoadContext currentContext, Exception ex) {
	}
	
	private void setupKeyboard() {
		AppUtil.setupKeyboard(getInputField(), this);
	}
	
	private void setupInputField() {
		getInputField().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					findSubmitButton().performClick();
				}
				
				// Returning true for every action consumes all editor actions, not only send.
				return true;
			}
		});
		
		// When nothing has been saved yet, the preference default leaves the field blank.
		getInputField().setText(getLastCode());
	}
	
	private void setupSubmitButton() {
		findSubmitButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	private void showVersion() {
		TextView version = findViewById(R.id.utility_version);
		
		// A layout without this view skips the version text instead of failing.
		if (version == null) {
			return;
		}

		final Resources res = getResources();
        // The version number is fixed in code and filled into the format string from resources.
        String ver = String.format(res.getString(R.string.utility_version), "6.12.2");
		version.setText(ver);
	}
	
	private void showCopyright() {
		TextView copyright = findViewById(R.id.utility_copyright);
		
		if (copyright == null) {
			return;
		}
		
		Calendar cal = Calendar.getInstance();
        final Resources res = getResources();
		
		// The year comes from the device clock each time the screen is built.
		String copy = String.format(res.getString(R.string.utility_copyright), cal.get(Calendar.YEAR));
		copyright.setText(copy);
	}
	
	private EditText getInputField() {
		return findViewById(R.id.utility_input);
	}
	
	private ImageButton findSubmitButton() {
		return findViewById(R.id.utility_submit);
	}
	
	private String getLastCode() {
		return TheChurchApp.getPreferences().getString("apputility_last_code", "");
	}
	
	private void saveLastCode(String code) {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString("apputility_last_code", code);
		// commit writes synchronously, so the code is stored before loadApp runs.
		editor.commit();
	}
	
	private void submit() {
		TheChurchApp.hideKeyboard(this);
		// The code is upper-cased with the root locale before it is saved, so "abc" is stored
		// and shown next time as "ABC" on any device.
		final String code = getInputField().getText().toString().toUpperCase(Locale.ROOT);
		saveLastCode(code);
		MainActivity.loadApp(code, this, 0);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();

        // if the activity is finishing, pop our instance
        if (isFinishing()) {
            // isFinishing is false when the activity is recreated, for example on rotation, so the
            // instance is popped only when the screen really closes.
            ApplicationInstance.popInstance();
        }
    }}
