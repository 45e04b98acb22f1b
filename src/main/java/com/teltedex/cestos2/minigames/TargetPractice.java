/*
 * Runs target practice: each time ORDERS mode starts, a target is placed at a random spot, and
 * when RUNNING mode ends, every living marble scores by its distance from the target. After turn 5
 * the game ends once one player holds the top score alone, or whenever at most one is alive.
 * getWinners ranks by score with dead players last, and achievements reward the local player's
 * score and bullseye count.
 */
package com.teltedex.cestos2.minigames;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.game.FloatingNumber;
import com.teltedex.cestos2.game.Marble;
import com.teltedex.cestos2.game.Mode;
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.game.Target;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;

public class TargetPractice extends MultiplayerCestosGame {
	private int[] mScores;
	/**
	 * Target placed at the latest ORDERS start; read when the following RUNNING mode ends.
	 */
	private Target target;
	/**
	 * Count of the local player's marbles that landed in the 5-point ring.
	 */
	private int mBullseyes = 0;
	
	@Override
	protected void preInit() {
		super.preInit();
		
		mScores = new int[mNumPlayers];
		setScores(mScores);
		
		showTurns = true;
	}
	
	@Override
	protected void preEndMode() {
		super.preEndMode();
		
		// Scoring happens only when the mode just ended was RUNNING and a target exists.
		if (mPrevMode == Mode.RUNNING)
			if (target != null) {
				target.kill();
				for (int i = 0; i < mNumPlayers; i++) {
					for (int j = 0; j < mNumMarbles; j++) {
						Marble m = mMarbles[i][j];
						if (!m.dead) {
							// Rings by distance from the target: under 22 scores 5, under 45
							// scores 3, under 64 scores 1, e.g. a marble 30 units away gains 3 and
							// one 64 or more away gains nothing.
							float dist = (float) Math.sqrt((m.position.x - target.position.x)
									* (m.position.x - target.position.x) + (m.position.y - target.position.y)
									* (m.position.y - target.position.y));
							
							if (dist < 22.0F) {
								mScores[i] += 5;
								new FloatingNumber(m.position.x, m.position.y, 5);
								if (i == mPlayerNum)
									mBullseyes++;
							} else if (dist < 45.0F) {
								mScores[i] += 3;
								new FloatingNumber(m.position.x, m.position.y, 3);
							} else if (dist < 64.0F) {
								mScores[i] += 1;
								new FloatingNumber(m.position.x, m.position.y, 1);
							}
						}
					}
					// Scores are pushed after each player's marbles are counted.
					setScores(mScores);
				}
			}
	}
	
	@Override
	protected void postStartMode() {
		super.postStartMode();
		
		if (mMode == Mode.ORDERS)
			spawnRandomTarget();
	}

	@Override
	protected void playerDied(CestosUser cu) {
		super.playerDied(cu);
		Winner winner = winnerList[cu.playerNum];
		// A score of -1 marks the player dead; getWinners then places them last.
		mScores[cu.playerNum] = -1;
		winner.score = -1;
	}

	@Override
	protected boolean shouldEndGame() {
		boolean result = true;
		if (getNumAlive() > 1) {
			// Once the minimum moves played pass, make sure there is a winner
			if (mTurn >= 5) {
				// Counts how many players share the top score; the game ends only when exactly one
				// holds it, e.g. 8, 8, 3 plays on while 9, 8, 3 ends.
				int max = 0, maxCount = 0;
				for (int x = 0; x < mScores.length; x++) {
					if (mScores[x] > max) {
						max = mScores[x];
						maxCount = 1;
					} else if (mScores[x] == max)
						maxCount++;
				}
				if (maxCount == 1) {
					return result;
				}
			}

			result = false;
		}
		return result;
	}

	private int getNumScoresAbove(int score) {
		int numAbove = 0;
		for (int s : mScores)
			if (s > score)
				numAbove += 1;
		return numAbove;
	}

	@Override
	protected Winner[] getWinners() {
		for (CestosUser cu : mPlayers) {
			int pNum = cu.playerNum;
			winnerList[pNum].score = mScores[pNum];
			// Players tied on score share a place, since place counts only strictly higher scores.
			winnerList[pNum].place = getNumScoresAbove(mScores[pNum]);

			if (winnerList[pNum].score == -1)
				winnerList[pNum].place = mScores.length - 1;
		}

		return winnerList;
	}

	private void spawnRandomTarget() {
		// No overlap check is made, so the target may land on top of other bodies.
		int x = egg.rand.nextInt(54, 514);
		int y = egg.rand.nextInt(10, 310);
		
		target = new Target(x, y);
	}

	@Override
	public void preGiveAchievements() {
		super.preGiveAchievements();
		if (mScores[mPlayerNum] >= 5)
			Achievements.giveAchievement(Achievements.TARGETPRACTICE_SCORE_5);
		if (mScores[mPlayerNum] >= 15)
			Achievements.giveAchievement(Achievements.TARGETPRACTICE_SCORE_15);
		if (mScores[mPlayerNum] >= 25)
			Achievements.giveAchievement(Achievements.TARGETPRACTICE_SCORE_25);
		if (mBullseyes >= 1)
			Achievements.giveAchievement(Achievements.TARGETPRACTICE_BULLSEYE);
		if (mBullseyes >= 2)
			Achievements.giveAchievement(Achievements.TARGETPRACTICE_BULLSEYE_2);
	}
}
