/*
 * Runs the minefield minigame. Each player starts with 10 lives, and armed mines are scattered at
 * random clear spots, with more mines when players have fewer marbles. Each time RUNNING starts, a
 * further mine is dropped at every surviving marble. A marble touching an active mine detonates
 * it, costs its owner one life and is knocked away; at zero lives the player is marked dead, and
 * the game ends when at most one player is alive.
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
import com.teltedex.cestos2.game.Mine;
import com.teltedex.cestos2.game.Mode;
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.eggine.ParticlePools;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.emitters.SteadyEmitter;
import com.teltedex.eggine.particles.GrowFadeParticle;

import java.util.ArrayList;

public class MineField extends MultiplayerCestosGame {
	// Buffers a 12 pixel radius around each mine
	private static final int
		BUFFER = 12;
	
	/**
	 * Lives per player, indexed by player number, shown through setScores and floored at 0.
	 */
	private int[] mScores;
	private ArrayList<Mine> mMines = new ArrayList<Mine>(BUFFER);
	/**
	 * Written from inside the anonymous QueryCallback, which cannot assign a local variable, so
	 * the flag lives in a field.
	 */
	private boolean safeToAdd = false;
	
	@Override
	protected void preInit() {
		super.preInit();
		
		mMines.clear();
		
		mScores = new int[mNumPlayers];
		for (int i = 0; i < mNumPlayers; i++)
			mScores[i] = 10;
		setScores(mScores);
		
		// One marble per player gives 12 mines, two give 8, and any other count gives 5.
		int numMines = 5;
		if (mNumMarbles == 2) numMines = 8;
		if (mNumMarbles == 1) numMines = 12;
		for (int i = 0; i < numMines; i++)
			spawnRandomMine();
	}
	
	private void spawnRandomMine() {
		int x, y;
		do {
			// Rejection sampling: the coordinates are drawn without WORLD_OFFSET, matching the
			// physics-space query below.
			x = egg.rand.nextInt(10, 470);
			y = egg.rand.nextInt(10, 310);
			
			safeToAdd = true;
			// Queries a square reaching 18 + BUFFER = 30 px on each side of the point, in world
			// units (divided by 32); returning false stops the query at the first fixture, and the
			// loop repeats until a query finds none.
			world.QueryAABB(new QueryCallback() {
				@Override
				public boolean reportFixture(Fixture fixture) {
					safeToAdd = false;
					return false;
				}
			}, (x - 18.0f - BUFFER) / 32.0f, (y - 18.0f - BUFFER) / 32.0f, 
				(x + 18.0f + BUFFER) / 32.0f, (y + 18.0f + BUFFER) / 32.0f);
		} while (safeToAdd == false);
		
		// The sprite position adds WORLD_OFFSET back, the same offset the impulse code subtracts
		// when converting to world units.
		Mine m = new Mine(x + Conf.WORLD_OFFSET, y);
		// Random mines are armed at once, unlike the marble-dropped mines in preStartMode.
		m.activate();
		mMines.add(m);
	}
	
	@Override
	protected void preStartMode() {
		super.preStartMode();
		
		switch (mMode) {
			case Mode.RUNNING: {
				for (int x = 0; x < mNumPlayers; x++) {
					for (int y = 0; y < mNumMarbles; y++) {
						Marble m = mMarbles[x][y];
						if (!m.dead) {
							// Adds to the mines already on the field; the list is only cleared in
							// preInit.
							mMines.add(new Mine(m.position.x, m.position.y));
						}
					}
				}

				break;
			}
		}
	}
	
	@Override
	protected void preUpdate() {
		super.preUpdate();
		
		switch (mMode) {
			case Mode.RUNNING: {
				for (Mine m : mMines) {
					m.update();
				}
				
				break;
			}
		}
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
		
		if (other instanceof Mine) {
			Mine mine = (Mine) other;
			
			if (mine.active == true && mine.isDead == false) {
				mine.isDead = true;
				// Any owner's marble costs that owner a life; for example, 1 life left drops to 0,
				// is clamped, and the player is marked dead.
				mScores[m.owner]--;
				new FloatingNumber(m.position.x, m.position.y, -1);
				if (mScores[m.owner] <= 0) {
					mScores[m.owner] = 0;
					
					markPlayerDead(mPlayers[m.owner]);
				}
				setScores(mScores);
				
				// Add smoke
				m.addSmoke();
				
				// Vibrate
				egg.vibrate(25);
				
				// Remove the mine
				destroy(mine);
				egg.removeSprite(mine);
				
				// Add a small explosion
				SteadyEmitter e = new SteadyEmitter(mine.position.x, mine.position.y, 600, 10, 20, Textures.get("explosion.png"), 
						ParticlePools.getPool(GrowFadeParticle.class));
				e.setDuration(1000);
				egg.addEmitter(e, 7);
				
				// Add a blast mark underneath
				Sprite blast = new Sprite(mine.position.x, mine.position.y, getRandomBlastmark());
				blast.rotate(unsyncedRand.nextInt(360));
				egg.addSprite(blast, 1);
				
				// Add some bounce to the marble
				// If it hit the centre of the mine
				if (Math.abs(mine.position.x - m.position.x) < 2 && Math.abs(mine.position.y - m.position.y) < 2) {
					m.body.applyLinearImpulse(new Vector2(2 * (1 - 2 * egg.rand.nextFloat()), 2 * (1 - 2 * egg.rand.nextFloat())), 
							new Vector2((mine.position.x - Conf.WORLD_OFFSET) / 32, mine.position.y / 32), true);
				} else {
					// Magnitude 8 straight away from the mine; for example, dx = -6 and dy = 8
					// give mag 10 and impulse (-4.8, 6.4).
					float dx = m.position.x - mine.position.x, dy = m.position.y - mine.position.y;
					float mag = (float) Math.sqrt(dx * dx + dy * dy);
					
					m.body.applyLinearImpulse(new Vector2(8 * (dx / mag), 8 * (dy / mag)), new Vector2((m.position.x - Conf.WORLD_OFFSET) / 32, m.position.y / 32), true);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean canEndRunning() {
		return super.canEndRunning() || mStepsTaken >= 25;
	}
	
	@Override
	protected void playerDied(CestosUser cu) {
		super.playerDied(cu);
		
		// Lives are zeroed on any death; place is getNumAlive() at that moment, so earlier deaths
		// get larger place numbers, and the score is one less than the survivors' final step
		// count.
		mScores[cu.playerNum] = 0;
		winnerList[cu.playerNum].score = mTotalStepsTaken - 1;
		winnerList[cu.playerNum].place = getNumAlive();
	}
	
	@Override
	protected boolean shouldEndGame() {
		return getNumAlive() <= 1;
	}
	
	@Override
	public Winner[] getWinners() {
		for (CestosUser cu : mPlayers) {
			if (cu.dead == false) {
				winnerList[cu.playerNum].score = mTotalStepsTaken;
				winnerList[cu.playerNum].place = 0;
			}
		}
		
		return winnerList;
	}
	
	@Override
	public void preGiveAchievements() {
		super.preGiveAchievements();
		
		// Given only once the game is over, for the local player; ending with 5 or more lives
		// grants both awards.
		if (mMode == Mode.GAME_OVER) {
			if (mScores[mPlayerNum] >= 5)
				Achievements.giveAchievement(Achievements.MINEFIELD_WIN_5_LIVES);
			if (mScores[mPlayerNum] >= 3)
				Achievements.giveAchievement(Achievements.MINEFIELD_WIN_3_LIVES);
		}
	}
}
