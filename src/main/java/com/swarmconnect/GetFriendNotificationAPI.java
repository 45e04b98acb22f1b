/*
 * Request keyed by friend id, also holding a friend user and an acceptance flag.
 */
package com.swarmconnect;

/* package */ class GetFriendNotificationAPI extends APICall {
	public int friendId;
	public SwarmUser friend;
	public boolean accepted;
}
