/*
 * Polls for notifications on a fixed schedule: start creates the shared static timer, which calls
 * SwarmNotificationManager.ping after 5 seconds and then every 15 seconds, and stop cancels and
 * clears it so a later start can schedule afresh.
 */
package com.swarmconnect;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ActiveNotificationManager implements NotificationManagerMethod {
	private final static int PING_TIMER = 15000;
	
	private static Timer timer;
	private static ActiveNotificationManager shared;
	
	public static ActiveNotificationManager getShared() {
		if (shared == null) {
			shared = new ActiveNotificationManager();
		}
		
		return shared;
	}
	
	public void start() {
		Log.i(Conf.TAG, "Starting active method");
		// While a timer is running, repeat start calls do nothing.
		if (timer == null) {
			timer = new Timer();
			
			// Wait 5 seconds before doing a quick notification check
			timer.schedule(new NotificationTask(), 5000, PING_TIMER);
		}
	}
	
	public void stop() {
		Log.i(Conf.TAG, "Stopping active method");
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/*
	 * Actual check
	 */
	private class NotificationTask extends TimerTask {
		public void run() {
			SwarmNotificationManager.ping();
		}	
	}
}
