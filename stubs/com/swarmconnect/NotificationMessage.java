/* Stand-in for the Swarm SDK's new-mail notification (see Swarm). */
package com.swarmconnect;

public class NotificationMessage extends SwarmNotification {
	public SwarmMessage message;

	public NotificationMessage(SwarmMessage message) {
		super(NotificationType.MESSAGE, message.from.userId);
		this.message = message;
	}
}
