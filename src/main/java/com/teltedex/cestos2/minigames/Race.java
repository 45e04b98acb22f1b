/*
 * Runs a race in which each player's marbles must touch numbered points 1 to MAX_SCORE in order.
 * preInit places the points on free spots and starts every score at 1, meaning the next point to
 * touch. Contact callbacks then advance scores, and a score above MAX_SCORE marks a finished
 * player whose finishing order goes into mPlaces. The game ends when some player finishes or at
 * most one player is alive.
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
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.game.RacePoint;
import com.teltedex.cestos2.utils.Winner;

public class Race extends MultiplayerCestosGame {
	/**
	 * Number of race points spawned; a score above this means the player has touched every point.
	 */
	private static final int MAX_SCORE = 6;

	/**
	 * Static so the anonymous QueryCallback can clear it; each spawn attempt sets it true before
	 * querying, and any reported fixture sets it false.
	 */
	private static boolean safeToAdd = false;

	/**
	 * Per player, the number of the next point to touch: 1 at start, MAX_SCORE + 1 after the last
	 * point, -1 once dead.
	 */
	private int[] mScores;
	/**
	 * Per player finishing order, 0 for first; it stays mNumPlayers - 1 (last) until the player
	 * finishes, and is reset to that on death.
	 */
	private int[] mPlaces;

	/**
	 * Written from inside the query callback in testExistingPoints; -1 means none of the tested
	 * marbles scored.
	 */
	private int ownerToTest;

	/**
	 * Next place to hand out; it grows by one each time a player passes the last point.
	 */
	private int placeCounter = 0;

	@Override
	protected void preInit() {
		super.preInit();
		int i;
		for (i = 0; i < MAX_SCORE; i++)
			spawnRandomTarget(i + 1);

		mPlaces = new int[mNumPlayers];
		mScores = new int[mNumPlayers];
		for (i = 0; i < mNumPlayers; i++) {
			mScores[i] = 1;
			mPlaces[i] = mNumPlayers - 1;
		}
		setScores(mScores);
	}

	/**
	 * Tries up to 1000 random spots for point num and keeps the first with no fixture within 32
	 * units on any side; if every try is taken, no point with that number is made.
	 */
	private void spawnRandomTarget(int num) {
		for (int tries = 0; tries < 1000; tries++) {
			int x = egg.rand.nextInt(79, 489);
			int y = egg.rand.nextInt(35, 285);
			/*
			 * Any fixture found in the area around the point marks the spot as taken.
			 */
			int radius = 32;
			safeToAdd = true;
			// The box is scaled down by 32 and leaves out Conf.WORLD_OFFSET, which is added only
			// when the RacePoint is built; returning false stops the query at the first fixture
			// found.
			world.QueryAABB(new QueryCallback() {
				public boolean reportFixture(Fixture fixture) {
					safeToAdd = false;
					return false;
				}
			}, (x - radius) / 32.0F, (y - radius) / 32.0F,
					(x + radius) / 32.0F, (y + radius) / 32.0F);

			if (safeToAdd) {
				new RacePoint(x + Conf.WORLD_OFFSET, y, num);
				break;
			}
		}
	}

	@Override
	protected void playerDied(CestosUser cu) {
		super.playerDied(cu);
		Winner winner = winnerList[cu.playerNum];
		// A score of -1 ranks a dead player below everyone still racing in getWinners.
		mScores[cu.playerNum] = -1;
		winner.score = -1;
		mPlaces[cu.playerNum] = mNumPlayers - 1;
	}

	/**
	 * True once some player's score has passed MAX_SCORE.
	 */
	private boolean hasWinner() {
		for (int x = 0; x < mScores.length; x++)
			if (mScores[x] > MAX_SCORE)
				return true;
		return false;
	}

	@Override
	protected boolean shouldEndGame() {
		return (getNumAlive() <= 1 || hasWinner());
	}

	/**
	 * Counts strictly higher scores, e.g. scores 3, 5, 5 give 2 for score 3 and 0 for score 5.
	 */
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
			// Place is the count of players with a strictly higher score, so players tied on score
			// share a place; players past the last target take the order they finished in.
			winnerList[pNum].place = getNumScoresAbove(mScores[pNum]);
			// Several finishers would all count 0 higher scores, so mPlaces splits them, e.g. into
			// 0 and 1.
			if (mScores[pNum] > MAX_SCORE)
				winnerList[pNum].place = mPlaces[pNum];
		}

		return winnerList;
	}

	/**
	 * After a hit, checks whether this player's marbles already touch the point that has just
	 * become next, since a contact begun earlier does not start again. Each repeat needs a hit,
	 * and each hit raises a score, so the chain is bounded.
	 */
	private void testExistingPoints(int playerNum) {
		ownerToTest = -1;
		for (int j = 0; j < mMarbles[playerNum].length; j++) {
			final Marble m = mMarbles[playerNum][j];
			float x = m.position.x - Conf.WORLD_OFFSET;
			float y = m.position.y;
			// The box reaches 32 units around the marble, with WORLD_OFFSET removed to match the
			// physics coordinates; the 50-unit distance check then keeps only nearby points.
			world.QueryAABB(new QueryCallback() {
				// Called for each fixture found in the AABB
				public boolean reportFixture(Fixture fixture) {
					Object data = fixture.getBody().getUserData();
					if (fixture.getBody().getUserData() instanceof RacePoint) {
						RacePoint rp = (RacePoint) data;

						float xdiff = Math.abs(rp.position.x - m.position.x);
						float ydiff = Math.abs(rp.position.y - m.position.y);
						if (Math.sqrt(xdiff * xdiff + ydiff * ydiff) <= 50.0)
							if (pointHit(m, rp))
								ownerToTest = m.owner;
					}
					// Returning true keeps the query going so every point in the box is tried.
					return true;

				}
			}, (x - 32.0F) / 32.0F,
					(y - 32.0F) / 32.0F,
					(x + 32.0F) / 32.0F,
					(y + 32.0F) / 32.0F);
		}
		if (ownerToTest != -1)
			testExistingPoints(ownerToTest);
	}

	private boolean pointHit(Marble m, RacePoint rp) {
		boolean result = true;

		// Only the point whose number equals the owner's score counts, e.g. a player at 3 touching
		// point 3 moves to 4, while touching point 5 changes nothing.
		if (rp.targetNum == mScores[m.owner]) {
			mScores[m.owner]++;
			setScores(mScores);
			new FloatingNumber(m.position.x, m.position.y, 1);
			if (mPlayerNum == m.owner)
				rp.hit();
			// The first player to pass the last point gets place 0, the next gets 1, and so on.
			if (mScores[m.owner] > MAX_SCORE) {
				mPlaces[m.owner] = placeCounter;
				placeCounter++;
			}
		} else
			result = false;
		return result;
	}

	@Override
	protected boolean preBeginContact(Body b1, Body b2, Vector2 point, Vector2 normal) {
		super.preBeginContact(b1, b2, point, normal);

		Object ob1 = null, other = null;
		if (b1 != null && b2 != null) {
			ob1 = b1.getUserData();
			other = b2.getUserData();
		}

		/* Check if one's a marble and one's a RacePoint */
		if (ob1 != null && other != null) {
			// m becomes the marble and other the remaining body's data; if both are marbles, other
			// is not a RacePoint and nothing happens.
			if (ob1 instanceof Marble || other instanceof Marble) {
				Marble m = (Marble) (ob1 instanceof Marble ? ob1 : other);
				if (m != ob1)
					other = ob1;

				if (other instanceof RacePoint) {
					RacePoint rp = (RacePoint) other;
					if (pointHit(m, rp))
						testExistingPoints(m.owner);
				}
			}
		}
		return false;
	}

	@Override
	public void preGiveAchievements() {
		super.preGiveAchievements();
	}
}
