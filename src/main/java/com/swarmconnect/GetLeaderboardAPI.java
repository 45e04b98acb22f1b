/*
 * Request for one page of a leaderboard's scores, with the time window defaulting to all.
 */
package com.swarmconnect;

import java.util.List;

/* package */ class GetLeaderboardAPI extends APICall {
	/* Input params */
	public int leaderboardId;
	public String time = "all";
	public int pageNum;
	
	/* Response params */
	public transient List<SwarmLeaderboardScore> scores; 
}
