package com.swarmconnect;

/* package */ class UnlockAchievementAPI extends APICall {
	/* Input params */
	public int achievementId;
	
	/* Return values */
	public transient boolean unlocked;
}
