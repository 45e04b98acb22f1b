/*
 * Request for posting a score with optional data to a leaderboard.
 */
package com.swarmconnect;

/* package */ class AddLeaderboardScoreAPI extends APICall {
	public float score;
	public int leaderboardId;
	public String data;
	public int rank;
}
