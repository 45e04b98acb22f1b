package com.swarmconnect;

/* package */ class UpgradeGuestAccountAPI extends APICall {
	/* Input params */
	public String username;
	/**
	 * Mirrors the CreateAccountAPI fields, but extends APICall rather than PublicAPICall.
	 */
	public String email;
	public String password;
	public String confirm;
	
	/* Return values */
	public transient SwarmUser user;
	public transient String auth;
	public transient String usernameError; // Used to store error info
	public transient String emailError;
	public transient String passwordError;
	public transient String confirmError;
}
