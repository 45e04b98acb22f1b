/*
 * Public login call sending username, password, user id, auth and device; results give the user
 * and new message count.
 */
package com.swarmconnect;

/* package */ class LoginAPI extends PublicAPICall {
	/* Input params */
	public String username;
	public String password;
	
	public int userId;
	public String auth;
	
	public String device;
	
	/* Return values */
	public transient int newMessages;
	public transient SwarmUser user;
}
