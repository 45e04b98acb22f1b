/*
 * Runs the pinball minigame. Seven bumpers are scattered at clear random spots, and each marble
 * contact with a bumper scores a point for the marble's owner and knocks the marble along the
 * contact normal. When numBumpers reaches zero, a single top score ends the game, while a tie
 * drops three more bumpers. Dead players score -1 and are ranked last.
 */
package com.teltedex.cestos2.minigames;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.game.Bumper;
import com.teltedex.cestos2.game.FloatingNumber;
import com.teltedex.cestos2.game.Marble;
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;

public class Pinball extends MultiplayerCestosGame {
	private static boolean safeToAdd = false;
	private int[] mScores;
	/**
	 * Decremented when hit() returns true; at 0 it triggers the end-or-respawn branch in
	 * shouldEndGame.
	 */
	private int numBumpers;
	
	@Override
	protected void preInit() {
		super.preInit();
		
		// Initializing the scores
		mScores = new int[mNumPlayers];
		// All scores start at 0, the int array default.
		setScores(mScores);
		
		int startingBumpers = 7;
		for (int i = 0; i < startingBumpers; i++)
			spawnRandomBumper();
	}
	
	private void spawnRandomBumper() {
		// Find a place where the bumper will spawn
		for (int tries = 0; tries < 1000; tries++) {
			// Up to 1000 random tries; if every try overlaps a fixture, no bumper is placed and
			// numBumpers is unchanged.
			int x = egg.rand.nextInt(35 + Conf.WORLD_OFFSET, 445 + Conf.WORLD_OFFSET);
			int y = egg.rand.nextInt(35, 285);
			
			safeToAdd = true;
			// Any fixture inside the RADIUS square (world units, divided by 32) clears the flag
			// and stops the query.
			world.QueryAABB(new QueryCallback() {
				@Override
				public boolean reportFixture(Fixture fixture) {
					safeToAdd = false;
					return false;
				}
			}, (x - Bumper.RADIUS) / 32.0f, (y - Bumper.RADIUS) / 32.0f, 
					(Bumper.RADIUS + x) / 32.0f, (Bumper.RADIUS + y) / 32.0f);
			
			if (safeToAdd == true) {
				// Place the bumper
				new Bumper(x + Conf.WORLD_OFFSET, y);
				numBumpers++;
				
				break;
			}
		}
	}
	
	@Override
	protected void playerDied(CestosUser cu) {
		super.playerDied(cu);
		Winner winner = winnerList[cu.playerNum];
		
		// Dead players get a score of -1
		mScores[cu.playerNum] = -1;
		winner.score = -1;
	}
	
	/**
	 * max starts at 0, so only scores of 0 or more count: {3, 5, 5} gives false, {0, -1} gives
	 * true, and all -1 gives maxCount 0 and false.
	 */
	private boolean hasSingleWinner() {
		boolean result = true;
		
		int max = 0, maxCount = 0;
		for (int x = 0; x < mScores.length; x++) {
			if (mScores[x] > max) {
				max = mScores[x];
				maxCount = 1;
			} else if (mScores[x] == max) {
				maxCount++;
			}
		}
		
		// If only one winner
		if (maxCount != 1) result = false;
		
		return result;
	}
	
	@Override
	protected boolean shouldEndGame() {
		// The game ends with at most one player alive and a single top score, or with no bumpers
		// left and a single top score; with no bumpers and a tie, three bumpers are added and play
		// continues, so scores {4, 4} with numBumpers 0 return false.
		boolean endGame = true;
		
		// If more than one is alive, or there is no single winner
		if (getNumAlive() > 1 || hasSingleWinner() == false) {
			// If there are no bumpers left on the field
			if (numBumpers <= 0) {
				// If there is a winner
				if (hasSingleWinner() == true) {
					return endGame;
				} else {
					// Drop new bumpers on the field
					spawnRandomBumper();
					spawnRandomBumper();
					spawnRandomBumper();
				}
			}
			
			endGame = false;
		}
		
		return endGame;
	}
	
	private int getNumScoresAbove(int score) {
		int numAbove = 0;
		
		for (int s : mScores)
			if (s > score)
				numAbove++; 
		
		return numAbove;
	}
	
	@Override
	protected Winner[] getWinners() {
		// Determine places
		for (CestosUser cu : mPlayers) {
			int pNum = cu.playerNum;
			
			winnerList[pNum].score = mScores[pNum];
			// Place counts strictly higher scores, so ties share a place: {5, 3, 3} gives places
			// 0, 1, 1, and a -1 score goes to the last place.
			winnerList[pNum].place = getNumScoresAbove(mScores[pNum]);
			if (winnerList[pNum].score == -1) {
				winnerList[pNum].place = mScores.length - 1;
			}
		}
		
		return winnerList;
	}
	
	@Override
	protected boolean preBeginContact(Body b1, Body b2, Vector2 point, Vector2 normal) {
		super.preBeginContact(b1, b2, point, normal);
		
		// Get the userdata from the colliding bodies
		Object ob1 = null;
		Object other = null;
		if (b1 != null && b2 != null) {
			ob1 = b1.getUserData();
			other = b2.getUserData();
		}
		
		// Check if the objects collided are a marble and something else
		if (ob1 == null || other == null || (ob1 instanceof Marble || other instanceof Marble) == false)
			return false;
		
		// Marble has now been collided with something
		Marble m = (Marble) (ob1 instanceof Marble ? ob1 : other); // The marble involved
		if (m != ob1) other = ob1;
		
		if (other instanceof Bumper) {
			Bumper b = (Bumper) other;
			
			if (b.hit() == true)
				numBumpers--;
			// Every bumper contact scores, whether or not hit() returned true.
			mScores[m.owner]++;
			setScores(mScores);
			new FloatingNumber(m.position.x, m.position.y, 1);
			
			m.addSmoke();
			
			// The impulse is 8 times the contact normal, negated when the marble is b1, so the
			// push has the same sense relative to the bumper for either body order; spin is then
			// cleared.
			if(other == b1.getUserData())
				m.body.applyLinearImpulse(new Vector2(normal.x * 32 / 4, normal.y * 32 / 4), new Vector2(point.x * 32, point.y * 32), true);
			else
				m.body.applyLinearImpulse(new Vector2(-normal.x * 32 / 4, -normal.y * 32 / 4), new Vector2(point.x * 32, point.y * 32), true);
			m.body.setAngularVelocity(0f);
		}
		
		return false;
	}
	
	@Override
	public void preGiveAchievements() {
		super.preGiveAchievements();
		
		// Thresholds on the local player's final score are cumulative: 25 points grants the 5, 15
		// and 25 awards.
		if (mScores[mPlayerNum] >= 5)
			Achievements.giveAchievement(Achievements.PINBALL_SCORE_5);
		if (mScores[mPlayerNum] >= 15)
			Achievements.giveAchievement(Achievements.PINBALL_SCORE_15);
		if (mScores[mPlayerNum] >= 25)
			Achievements.giveAchievement(Achievements.PINBALL_SCORE_25);
		if (mScores[mPlayerNum] >= 35)
			Achievements.giveAchievement(Achievements.PINBALL_SCORE_35);
	}
}
