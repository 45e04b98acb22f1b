package com.swarmconnect;

/* package */ class CheckUsernameAPI extends PublicAPICall {
	/**
	 * Extends PublicAPICall, so it sends user id 0 and an empty auth.
	 */
	public String username;

	/* Return values */
	public transient String error; // Used to store error info
	public transient boolean ok;
}
