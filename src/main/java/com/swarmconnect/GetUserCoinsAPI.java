package com.swarmconnect;

/* package */ class GetUserCoinsAPI extends APICall {
	/* Return values */
	public transient int coins;
}
