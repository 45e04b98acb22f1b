package com.swarmconnect;

import java.util.List;

/* package */ class NotificationCheckAPI extends APICall {
	/**
	 * Transient result that may hold any SwarmNotification subclass.
	 */
	public transient List<SwarmNotification> notifications;
}
