package com.swarmconnect;

import java.util.List;

/* package */ class GetAchievementsAPI extends APICall {
	/* Return values */
	public transient List<SwarmAchievement> achievements;
}
