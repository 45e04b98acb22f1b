package com.swarmconnect;

/* package */ class GetChallengeAPI extends APICall {
	/* Parameters */
	public int challengeId;
	
	/* Return values */
	public transient SwarmChallenge challenge;
}
