package com.swarmconnect;

import android.util.Log;

import com.swarmconnect.apis.APICall;
import com.swarmconnect.apis.NotificationCheckAPI;
import com.swarmconnect.apis.UpdateStatusAPI;
import com.swarmconnect.notifications.SwarmNotification;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one notification method: passive first, active after a failover. Shuts it down
 * DETACH_TIMEOUT after the activity detaches.
 */
public class SwarmNotificationManager {
	private static SwarmNotificationManager shared;
	
	private static NotificationManagerMethod currentMethod;
	/**
	 * Stays false after failover() until quit() resets it.
	 */
	private static boolean usePrimary = true;
	private static boolean attached = false;
	/**
	 * Makes sure the status update in quit() is sent at most once per start().
	 */
	private static boolean needsLogout = true;
	private final static int DETACH_TIMEOUT = 5000;
	/**
	 * Starts at class load, so ping() also works for the first DETACH_TIMEOUT ms before any
	 * attach.
	 */
	private static long lastDetach = System.currentTimeMillis();
	private static Timer detachTimer = new Timer();
	
	private SwarmNotificationManager() { }
	
	public static SwarmNotificationManager getShared() {
		if (shared == null) {
			shared = new SwarmNotificationManager();
		}
		
		return shared;
	}

	public static void attach() {
		// We're attached
		attached = true;
		
		// Start checking if we haven't
		start();
	}
	
	public static void start() {
		// Does nothing if not attached, if a method is already running, or if not logged in.
		if (attached && currentMethod == null && Swarm.isLoggedIn()) {
			// Reset the logout flag
			needsLogout = true;
			
			// Start the notification manager
			if (usePrimary) {
				currentMethod = PassiveNotificationManager.getShared();
			} else {
				currentMethod = ActiveNotificationManager.getShared();
			}
			currentMethod.start();
		}
	}
	
	private static void stop() {
		if (currentMethod != null) {
			// Stop the notification manager
			currentMethod.stop();
			currentMethod = null;
		}
	}
	
	/** Our activity has detached **/
	public static void detach() {
		// Not attached anymore
		attached = false;
		
		// Each detach restarts the grace period. An older DetachTask that fires before lastDetach
		// + DETACH_TIMEOUT does nothing.
		lastDetach = System.currentTimeMillis();
		
		// Schedule the method to stop
		detachTimer.schedule(new DetachTask(), DETACH_TIMEOUT);
	}
	
	/** Completely shut down SwarmNotificationManager **/
	public static void quit() {
		Log.i(Conf.TAG, "NotificationManager killing self");
		// Stop the manager
		stop();
		
		// Remove any activity that we would receive notifications to
		Swarm.setNotificationDelegate(null);
		
		// Always jump to the primary method the next start
		usePrimary = true;
		
		// If we haven't logged out yet, log out
		if (needsLogout) {
			needsLogout = false;
			UpdateStatusAPI api = new UpdateStatusAPI();
			api.run();
		}
	}
	
	/** Enable the active method for this session **/
	public static void failover() {
		// The flag must change before start() so that it picks the active method. stop() is needed
		// first because start() only acts when no method is running.
		usePrimary = false;
		stop();
		start();
	}
	
	public static void ping() {
		// Only check if we're attached (or detached only recently) and we have a user
		if ((attached || (System.currentTimeMillis() <= lastDetach + DETACH_TIMEOUT)) && (Swarm.user != null && Swarm.user.userId > 0)) {
			NotificationCheckAPI api = new NotificationCheckAPI();
			api.cb = new APICall.APICallback() {
				public void gotAPI(APICall call_data) {
					NotificationCheckAPI result = (NotificationCheckAPI)call_data;
					if (result.notifications != null && result.notifications.size() > 0) {
						for (SwarmNotification notification : result.notifications) {
							Log.i(Conf.TAG, "Calling build: " + notification.id + ", " + notification.type + ", " + notification.data);
							SwarmNotification.build(notification.id, notification.type, notification.data);
						}
					}
				}
			};
			api.run();
		}
	}
	
	/*
	 * TIMEOUT TIMER
	 */
	private static class DetachTask extends TimerTask {
		public void run() {
			// A re-attach, or a newer detach whose timeout has not passed, keeps the manager
			// running.
			if (!attached && System.currentTimeMillis() >= lastDetach + DETACH_TIMEOUT) {
				Log.i(Conf.TAG, "NotificationManager killing self");
				quit();
			}
			if (detachTimer != null)
				detachTimer.purge();
		}
	}
}
