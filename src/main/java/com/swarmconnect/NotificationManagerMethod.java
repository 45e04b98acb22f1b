/*
 * Lets the notification manager switch methods through start and stop.
 */
package com.swarmconnect;

public interface NotificationManagerMethod {
	public void start();
	public void stop();
}
