/*
 * Public call sending Facebook auth values, username and device; results report new messages, user
 * and username problems.
 */
package com.swarmconnect;

/* package */ class FacebookLoginAPI extends PublicAPICall {
	/* Input params */
	public String auth;
	public String authKey;
	public String username;
	public String device;
	
	/* Return values */
	public transient int newMessages;
	public transient SwarmUser user;
	public transient boolean needsUsername;
	public transient String usernameError;
}
