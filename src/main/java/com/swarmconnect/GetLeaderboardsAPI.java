package com.swarmconnect;

import java.util.List;

/* package */ class GetLeaderboardsAPI extends PublicAPICall {
	/* Response params */
	public transient List<SwarmLeaderboard> leaderboards; 
}
