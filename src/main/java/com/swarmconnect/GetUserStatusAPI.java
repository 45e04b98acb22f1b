/*
 * Request for a user's status by id, giving online flag, application and user.
 */
package com.swarmconnect;

/* package */ class GetUserStatusAPI extends APICall {
	public transient boolean online;
	public transient SwarmApplication app;
	public transient SwarmUser user;

	public int id;
}
