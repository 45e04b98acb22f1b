/*
 * Request changing a challenge's status by id, with an ok result flag.
 */
package com.swarmconnect;

/* package */ class ModChallengeAPI extends APICall {
	public int challengeId;
	public transient boolean ok;
	public String status;
}
