/*
 * Request for the data attached to one score, identified by score id and user id.
 */
package com.swarmconnect;

/* package */ class GetLeaderboardScoreDataAPI  extends APICall {
	public int scoreId;
	public int scoreUserId;
	
	/* Return values */
	public transient String data;
}
