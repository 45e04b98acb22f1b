/* Stand-in for the Swarm SDK's notification (see Swarm). */
package com.swarmconnect;

public class SwarmNotification {
	public enum NotificationType {
		FRIEND, MESSAGE, ONLINE, ACHIEVEMENT
	}

	public NotificationType type;
	/** The user the notification is about. */
	public int data;

	public SwarmNotification(NotificationType type, int data) {
		this.type = type;
		this.data = data;
	}
}
