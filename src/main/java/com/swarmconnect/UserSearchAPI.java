/*
 * Request sending a search id and username; the result holds one user.
 */
package com.swarmconnect;

/* package */ class UserSearchAPI extends APICall {
	public int searchId;
	public String searchUsername;
	
	/* Return values */
	public transient SwarmUser result;
}
