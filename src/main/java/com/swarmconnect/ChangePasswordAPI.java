package com.swarmconnect;

/* package */ class ChangePasswordAPI extends APICall {
	/**
	 * Transient fields ok and error are results, not inputs.
	 */
	public transient boolean ok;
	public transient String error; // Used to store error info
	
	public String currentPass, newPass;
}
