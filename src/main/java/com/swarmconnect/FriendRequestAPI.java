/*
 * Request to add or delete a friend; action takes REQUEST_ADD or REQUEST_DELETE.
 */
package com.swarmconnect;

/* package */ class FriendRequestAPI extends APICall {
	public static final int REQUEST_ADD = 1;
	public static final int REQUEST_DELETE = 2;
	
	public int action;
	public int friendId;
}
