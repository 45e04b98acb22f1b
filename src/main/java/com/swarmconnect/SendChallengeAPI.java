/*
 * Request sending a typed challenge with expiration and data; the result says whether it was sent.
 */
package com.swarmconnect;

/* package */ class SendChallengeAPI extends APICall {
	public int inviteId;
	public SwarmChallenge.ChallengeType type;
	public int expiration;
	public String data;
	public boolean onlineOnly;
	
	public transient boolean challengeSent;
}
