/* Stand-in for the Swarm SDK's friends call (see Swarm and APICall). */
package com.swarmconnect;

import java.util.List;

class GetFriendsAPI extends APICall {
	public List<SwarmUser> friends;
	public List<SwarmUser> incomingRequests;
}
