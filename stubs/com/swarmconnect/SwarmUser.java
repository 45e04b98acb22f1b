/* Stand-in for the Swarm SDK's user (see Swarm). */
package com.swarmconnect;

public class SwarmUser {
	public int userId;
	public String username;

	public SwarmUser() {
	}

	public SwarmUser(int userId, String username) {
		this.userId = userId;
		this.username = username;
	}

	public SwarmUser(SwarmUser user) {
		this(user.userId, user.username);
	}
}
