package com.swarmconnect;

/* package */ class GetPushDataAPI extends PublicAPICall {
	/* Input params */
	public int pushId;
	
	/* Return values */
	public transient String data;
}
