/*
 * Public call with no inputs; its results hold a guest user and auth string.
 */
package com.swarmconnect;

/* package */ class CreateGuestAccountAPI extends PublicAPICall {
	/* Return values */
	public transient SwarmUser user;
	public transient String auth;
}
