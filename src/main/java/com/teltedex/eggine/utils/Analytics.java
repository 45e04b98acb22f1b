/*
 * Wraps an analytics tracker behind static calls. init stores a tracking code, and start creates
 * the tracker and logs a "/" page view only when that code is non-empty. The track, event and stop
 * calls do nothing until start has created the tracker.
 */
package com.teltedex.eggine.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Analytics {
	private static String trackingCode = "";
	private static GoogleAnalyticsTracker tracker = null;
	
	public static void init(String code) {
		trackingCode = code;
	}
	
	public static void start(Context context) {
		//GoogleAnalytics
		if (!trackingCode.equals("")) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(trackingCode, 20, context);
			tracker.trackPageView("/");
		}
	}
	
	public static void track(String name) {
		if (tracker != null)
			tracker.trackPageView(name);
	}
	
	public static void trackEvent(String category, String action, String label, int value) {
		if (tracker != null)
			tracker.trackEvent(category, action, label, value);
	}
	
	public static void stop() {
		if (tracker != null)
			tracker.stop();
	}
}
