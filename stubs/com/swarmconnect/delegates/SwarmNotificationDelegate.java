/* Stand-in for the Swarm SDK's notification listener (see com.swarmconnect.Swarm). */
package com.swarmconnect.delegates;

import com.swarmconnect.SwarmNotification;

public interface SwarmNotificationDelegate {
	boolean gotNotification(SwarmNotification notification);
}
