package com.teltedex.eggine;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.teltedex.eggine.utils.Analytics;
import com.teltedex.eggine.utils.ErrorLogger;

public class EggineActivity extends Activity {

	// Eggine Variables
	protected static String TAG = "Eggine";
	protected Eggine egg;
	
	/**
	 * Developer should override this, because some devices take a while to load,
	 * and we don't want that moment to pass without something for the user to look at
	 */
	public void onStartedLoading() {
	}

	/**
	 * Developer should override this, here is where he can start the music etc.
	 */
	public void onFinishedLoading() {
	}

	/**
	 * Developer should override this, here is where he can do some framerate accurate scripting
	 */
	public void updateFrame() {
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register for Exception handling
		ErrorLogger.register(this);

		// Set this class as active on Eggine
		egg = Eggine.getShared();
		// Registering this activity cancels any app-check timer from the previous activity's
		// pause, so moving between activities is not treated as closing the app.
		egg.setActivity(this);
		egg.mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Re-apply the locked screen settings
		if (egg.screenSettingsLock) {

			if (egg.inLandscapeMode)
				egg.setLandscape();
			else
				egg.setPortrait();

			if (egg.useFullscreen)
				egg.setFullscreen();
		}
	}

	// Performed when the activity is resumed or first created
	@Override
	public void onResume() {
		// Eggine.onResume reads mPrefs, which onCreate has already set.
		super.onResume();
		egg.onResume();

		Analytics.track(getTrackingName());
	}

	// Performed when the activity is paused or invisible
	@Override
	public void onPause() {
		super.onPause();
		egg.onPause();
	}

	// Performed when the activity is destroyed, after pause
	@Override
	public void onDestroy() {
		super.onDestroy();
		egg.onDestroy();
	}

	/**
	 * Called whenever it is determined that the app has entered inactivity.
	 */
	public void onAppClosed() {
	};

	public String getTrackingName() {
	  return "/" + this.getClass().getSimpleName();
	}
}
