/*
 * Holds shared constants for log tagging, the HTTP and notification endpoints and the preferences
 * key, plus a mutable login username that starts empty.
 */
package com.swarmconnect;

public class Conf {
	public static final int VERSION = 1;
	public static final String TAG = "Swarm";
	public static final String HTTP_HOST = "https://s.studio-host.example/";
	public static final String NOTIFICATION_HOST = "s.studio-host.example";
	public static final int NOTIFICATION_PORT = 9110;
	protected static final String PREFS_TAG = "SwarmPrefs";
	
	public static String loginUsername = "";
}
