/*
 * Runs a star-collecting round. At each ORDERS phase preUpdate places as many stars as are owed on
 * free spots, TOTAL_STARS at first. Contact callbacks credit a marble's owner with the star's type
 * as points and owe one more star. After turn 5 the game ends once one player leads alone, or
 * whenever at most one is alive; getWinners ranks by score, and preGiveAchievements rewards the
 * local player's score and wins with only gold or no gold.
 */
package com.teltedex.cestos2.minigames;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.game.FloatingNumber;
import com.teltedex.cestos2.game.Marble;
import com.teltedex.cestos2.game.Mode;
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.game.Star;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;

import java.util.ArrayList;

public class StarCollector extends MultiplayerCestosGame {
	private static final int TOTAL_STARS = 7;
	/**
	 * Static so the anonymous QueryCallback can clear it; set true before each query and false by
	 * any fixture found.
	 */
	private static boolean safeToAdd = false;

	private int[] mScores;
	/**
	 * Stars currently on the field; a star is removed once collected.
	 */
	private ArrayList<Star> mStars = new ArrayList<Star>(TOTAL_STARS);
	/**
	 * These two flags are set when any player's marble collects a gold (type 3) or other star, and
	 * are read only by the win achievements.
	 */
	private boolean collectedGold = false;
	private boolean collectedOther = false;

	/**
	 * Stars owed to the field; each collection adds one, so the field is refilled at the next
	 * ORDERS phase.
	 */
	private int starsToAdd = TOTAL_STARS;

	@Override
	protected void preInit() {
		super.preInit();
		// Clearing here starts each init with no stars tracked, both flags off and a full
		// TOTAL_STARS owed.
		mStars.clear();
		showTurns = true;
		collectedGold = false;
		collectedOther = false;
		starsToAdd = TOTAL_STARS;
		mScores = new int[mNumPlayers];
		setScores(mScores);
	}

	@Override
	protected void preUpdate() {
		super.preUpdate();

		// Stars are placed only in ORDERS mode; a spot search that fails still counts down
		// starsToAdd, so that star is not retried.
		if (mMode == Mode.ORDERS)
			while (starsToAdd > 0) {
				// Star type comes from egg.rand.nextInt(2) + 1 and is also the number of points
				// the star is worth.
				int type = egg.rand.nextInt(2) + 1;
				spawnRandomStar(type);
				starsToAdd--;
			}
	}

	private void spawnRandomStar(int type) {
		for (int tries = 0; tries < 1000; tries++) {
			int x = egg.rand.nextInt(10, 470);
			int y = egg.rand.nextInt(10, 310);
			// The clear box reaches size + radius = 28 units on each side of the spot, then is
			// scaled down by 32 like the physics coordinates.
			int radius = 12, size = 16;
			safeToAdd = true;
			world.QueryAABB(new QueryCallback() {
				public boolean reportFixture(Fixture fixture) {
					safeToAdd = false;
					return false;
				}
			}, (x - size - radius) / 32.0F, (y - size - radius) / 32.0F,
					(x + size + radius) / 32.0F, (y + size + radius) / 32.0F);

			if (safeToAdd) {
				mStars.add(new Star(x + Conf.WORLD_OFFSET, y, type));
				break;
			}
		}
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
				// Finds the top score and how many players share it, e.g. scores 4, 4, 2 give
				// maxCount 2 so play goes on, while 5, 4, 2 give 1 and end the game.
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

	@Override
	protected boolean preBeginContact(Body b1, Body b2, Vector2 point, Vector2 normal) {
		boolean result = true;
		super.preBeginContact(b1, b2, point, normal);

		Object ob1 = null, other = null;
		if (b1 != null && b2 != null) {
			ob1 = b1.getUserData();
			other = b2.getUserData();
		}

		/* Check if one's a marble and one's a star */
		if (ob1 != null && other != null) {
			if (ob1 instanceof Marble || other instanceof Marble) {
				Marble m = (Marble) (ob1 instanceof Marble ? ob1 : other);
				if (m != ob1)
					other = ob1;

				if (other instanceof Star) {
					Star s = (Star) other;
					// beenHit makes a star score once even if several contacts touch it.
					if (!s.beenHit) {
						s.hit();
						if (s.type == 3)
							collectedGold = true;
						else
							collectedOther = true;
						mStars.remove(s);
						new FloatingNumber(m.position.x, m.position.y, s.type);
						// The owner gains the star's type as points, e.g. 3 for a gold star.
						mScores[m.owner] += s.type;
						setScores(mScores);
						starsToAdd++;
					}
					return result;
				}
			}
		}
		return false;
	}

	@Override
	public void preGiveAchievements() {
		super.preGiveAchievements();
		if (mScores[mPlayerNum] >= 5)
			Achievements.giveAchievement(Achievements.STARCOLLECTOR_SCORE_5);
		if (mScores[mPlayerNum] >= 15)
			Achievements.giveAchievement(Achievements.STARCOLLECTOR_SCORE_15);
		if (mScores[mPlayerNum] >= 25)
			Achievements.giveAchievement(Achievements.STARCOLLECTOR_SCORE_25);

		if (mMode == Mode.GAME_OVER) {
			int myScore = mScores[mPlayerNum];
			boolean won = true;

			// Only a strictly higher score from another player cancels the win, so a tie for the
			// top still counts as won.
			for (int i = 0; i < mScores.length; i++)
				if (mScores[i] > myScore)
					if (i != mPlayerNum)
						won = false;

			if (won) {
				// The flags cover every player's collections, so the achievement needs the whole
				// round to have seen only gold, or no gold.
				if (collectedGold && !collectedOther)
					Achievements.giveAchievement(Achievements.STARCOLLECTOR_WIN_ALL_GOLD);
				if (!collectedGold && collectedOther)
					Achievements.giveAchievement(Achievements.STARCOLLECTOR_WIN_NO_GOLD);
			}
		}
	}
}
