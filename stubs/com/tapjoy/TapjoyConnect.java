/*
 * Stand-in for the Tapjoy offer wall, which cannot be had here: it has no offers, says so, and
 * credits nothing.
 */
package com.tapjoy;

import android.app.ActivityThread;
import android.widget.Toast;

public class TapjoyConnect {
	private static final TapjoyConnect instance = new TapjoyConnect();

	private String userId;

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	/**
	 * Shows only a toast, unlike Tapjoy, whose showOffers opens its offer wall.
	 */
	public void showOffers() {
		Toast.makeText(ActivityThread.currentApplication(), "No offers are available right now.", Toast.LENGTH_LONG).show();
	}
}
