package com.swarmconnect;

/* package */ class GetUserDataAPI extends APICall {
	/* Input params */
	public String key;
	
	/* Return values */
	public transient String data;
	/**
	 * The timestamp is a long and comes back with the data for this key.
	 */
	public transient long timestamp;
}
