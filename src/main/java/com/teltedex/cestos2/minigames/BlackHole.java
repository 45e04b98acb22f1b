/*
 * Runs the black-hole minigame. A pit sits at (240, 160), and each time RUNNING starts, a mine is
 * dropped where every surviving marble rests, so mines pile up across turns. Box2D contacts drive
 * play: a marble touching the pit is killed, and a marble touching an active mine detonates it
 * with effects and an impulse. A running phase ends after 25 steps, and the game ends when at most
 * one player is alive, with survivors ranked first.
 */
package com.teltedex.cestos2.minigames;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.cestos2.game.Marble;
import com.teltedex.cestos2.game.Mine;
import com.teltedex.cestos2.game.Mode;
import com.teltedex.cestos2.game.MultiplayerCestosGame;
import com.teltedex.cestos2.game.Pit;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.eggine.ParticlePools;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.emitters.SteadyEmitter;
import com.teltedex.eggine.particles.GrowFadeParticle;

import java.util.ArrayList;

public class BlackHole extends MultiplayerCestosGame {	
	private Box2dSprite pit = null;
	/**
	 * Mines still on the field; a detonated mine is taken out so preUpdate stops updating it.
	 */
	private ArrayList<Mine> mMines = new ArrayList<Mine>(18);
	/**
	 * Local player's mine hits since the last RUNNING start; reset in preInit and preStartMode,
	 * read by preGiveAchievements.
	 */
	private int mMinesHitTurn = 0;
	/**
	 * Local player's mine hits over the whole game; reset only in preInit.
	 */
	private int mMinesHitGame = 0;
	
	@Override
	protected void preInit() {
		super.preInit();
		
		world.setContactListener(this);
		
		mMines.clear();
		mMinesHitTurn = 0;
		mMinesHitGame = 0;
		
		pit = new Pit(240, 160);
		egg.addSprite(pit, 1);
	}
	
	@Override
	protected void preStartMode() {
		super.preStartMode();
		
		// Only RUNNING lays mines; every other mode leaves the list unchanged.
		switch (mMode) {
			case Mode.RUNNING: {
				// The turn counter restarts before this turn's mines are laid, while the game
				// counter keeps running.
				mMinesHitTurn = 0;
				
				for (int x = 0; x < mNumPlayers; x++) {
					for (int y = 0; y < mNumMarbles; y++) {
						Marble m = mMarbles[x][y];
						if (!m.dead) {
							// Created without activate(), while contact only detonates mines whose
							// active flag is set.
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
		// From here on, other holds the non-marble object; if both bodies are marbles, other stays
		// as b2's marble.
		if (m != ob1) other = ob1;
		
		if (other == pit) {
			m.kill();
			
			return true;
		} else if (other instanceof Mine) {
			Mine mine = (Mine) other;
			
			if (mine.active == true && mine.isDead == false) {
				mine.isDead = true;
				// Only the local player's marbles count toward the achievement counters.
				if (m.owner == cm.user.playerNum) {
					mMinesHitTurn++;
					mMinesHitGame++;
				}
				// Dropping it from mMines keeps preUpdate from updating a detonated mine.
				mMines.remove(mine);
				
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
					// Pushes the marble straight away from the mine with magnitude 8; for example,
					// dx = 3 and dy = 4 give mag 5 and impulse (4.8, 6.4).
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
		// Caps each running phase at 25 steps even when the base rule would let it continue.
		return super.canEndRunning() || mStepsTaken >= 25;
	}
	
	@Override
	protected void playerDied(CestosUser cu) {
		super.playerDied(cu);
		
		// Dead players score one less than the survivors' final step count, and their place is
		// getNumAlive() at death, so earlier deaths, made while more players remain, get larger
		// place numbers.
		winnerList[cu.playerNum].score = mTotalStepsTaken - 1;
		winnerList[cu.playerNum].place = getNumAlive();
	}
	
	@Override
	protected boolean shouldEndGame() {
		return getNumAlive() <= 1;
	}
	
	@Override
	public Winner[] getWinners() {
		// Survivors share place 0 and score the full step count.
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
		
		// Thresholds are cumulative: a turn with 6 hits grants all three turn achievements.
		if (mMinesHitTurn >= 2)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_TURN_2);
		if (mMinesHitTurn >= 4)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_TURN_4);
		if (mMinesHitTurn >= 6)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_TURN_6);
		
		if (mMinesHitGame >= 5)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_GAME_5);
		if (mMinesHitGame >= 10)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_GAME_10);
		if (mMinesHitGame >= 20)
			Achievements.giveAchievement(Achievements.MINES_BLACKHOLE_GAME_20);
	}
}
