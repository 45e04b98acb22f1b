/*
 * Holds challenge status and type enums, plus callback types for send and change results, with
 * fields defaulting to PENDING and CUSTOM.
 */
package com.swarmconnect;

/* package */ class SwarmChallenge {
	public static enum ChallengeStatus {
		PENDING, ACCEPTED, DECLINED, COMPLETED
	}
	
	public static enum ChallengeType {
		SCORE_HIGHER, SCORE_LOWER, CUSTOM
	}
	
	public static abstract class SentChallengeCB {
		public abstract void challengeSent(boolean success);
	}
	
	public static abstract class ModChallengeCB {
		public abstract void challengeChanged();
	}
	
	public ChallengeStatus status = ChallengeStatus.PENDING;
	public ChallengeType type = ChallengeType.CUSTOM;
}
