package com.swarmconnect;

/* package */ class CreateAccountAPI extends PublicAPICall {
	/* Input params */
	public String username;
	/**
	 * Each input here has its own transient error string among the results.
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
