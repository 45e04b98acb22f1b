/*
 * Runs a scripted single-player tutorial as a series of steps, each showing captions and spawning
 * one kind of game object for the player's single marble. Contact callbacks and end-of-run checks
 * only record a requested step or raise a spawn flag. preUpdate applies these at the start of the
 * next frame, hiding the old step's captions, starting the new step, and creating endpoints or
 * moving the marble outside the contact handler. The game ends once the step becomes DONE.
 */
package com.teltedex.cestos2.minigames;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.teltedex.cestos2.game.Bumper;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2.game.FloatingNumber;
import com.teltedex.cestos2.game.Marble;
import com.teltedex.cestos2.game.Mode;
import com.teltedex.cestos2.game.Pit;
import com.teltedex.cestos2.game.RacePoint;
import com.teltedex.cestos2.game.SoloCestosGame;
import com.teltedex.cestos2.game.Star;
import com.teltedex.cestos2.game.Target;
import com.teltedex.cestos2.tutorial.EndPoint;
import com.teltedex.cestos2.tutorial.TutorialSteps;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.eggine.Text;
import com.teltedex.eggine.spritemodifiers.FadeModifier;

import java.util.HashMap;

public class Tutorial extends SoloCestosGame {
	
	/**
	 * Each caption holds its text and the screen point it is centred on. The same static instance
	 * is the key for its shown Text, and keys match by identity because TutorialText does not
	 * override equals.
	 */
	private static final TutorialText WELCOME = new TutorialText("Welcome to Cestos 2!", 285, 273);
	private static final TutorialText A_FEW_THINGS = new TutorialText("Just a few quick things..", 285, 253);
	private static final TutorialText TAP = new TutorialText("1.Tap", 175, 100);
	private static final TutorialText DRAG = new TutorialText("2.Drag", 275, 100);
	private static final TutorialText DOUBLE = new TutorialText("3.Double-Tap Anywhere", 285, 60);
	
	private static final TutorialText NICE_JOB = new TutorialText("Nice job!", 285, 273);
	private static final TutorialText AIM = new TutorialText("Aim for the green circle..", 285, 253);
	
	private static final TutorialText YOU_GOT_IT = new TutorialText("You got it!", 285, 273);
	private static final TutorialText TIMER = new TutorialText("See the timer?", 285, 253);
	private static final TutorialText TIME_OUT = new TutorialText("Quick! Hit the green circle..", 285, 213);
	
	private static final TutorialText EASY = new TutorialText("Easy, right?", 285, 273);
	private static final TutorialText BUMPERS = new TutorialText("Break the bumpers!", 285, 253);
	
	private static final TutorialText GREAT = new TutorialText("Great!", 285, 273);
	private static final TutorialText TARGETS = new TutorialText("Stop on the target..", 285, 253);
	
	private static final TutorialText EXCELLENT = new TutorialText("Excellent!", 285, 273);
	private static final TutorialText RACE = new TutorialText("Hit the numbers 1, 2, 3..", 285, 253);
	
	private static final TutorialText WAY_TO_GO = new TutorialText("Way to go!", 285, 273);
	private static final TutorialText STARS = new TutorialText("Collect the stars..", 285, 253);
	
	private static final TutorialText OPPONENT = new TutorialText("A challenger appears!", 285, 273);
	private static final TutorialText BLACKHOLE = new TutorialText("Push him into the black hole..", 285, 253);
	
	private static final TutorialText CONGRATS = new TutorialText("Congratulations!", 285, 273);
	
	private EndPoint mEndPoint;
	private Target mTarget;
	private RacePoint[] mRacePoints;
	private Star[] mStars;
	private Marble mEnemyMarble;
	private Pit mPit;
	
	/**
	 * mNextStep is a requested step. preUpdate applies it only when it is greater than mStepNum,
	 * so a request for the current or an earlier step is ignored.
	 */
	private int mNextStep = -1;
	private int mStepNum = -1;
	/**
	 * Counts the bumpers, race points or stars still left in the current step, and is -1 when no
	 * count is running.
	 */
	private int mNumObstacles = -1;
	/**
	 * In the race step, this is the number of the race point that must be hit next. It starts at
	 * 1.
	 */
	private int mPlayerScore = -1;
	
	/**
	 * Links each shown caption to its Text so hideText can remove it from the screen.
	 */
	private HashMap<TutorialText, Text> textsOnScreen = new HashMap<TutorialText, Text>();
	
	/**
	 * These flags are set during contact handling and are acted on and cleared in preUpdate.
	 */
	private boolean mMoveBody = false;
	private boolean mSpawnBumperEndPoint = false;
	private boolean mSpawnRaceEndPoint = false;
	private boolean mSpawnStarEndPoint = false;
	
	@Override
	public void spawnMarbles() {
		// Only mMarbles[0][0] is filled in; any further player rows stay null.
		mNumMarbles = 1;
		mMarbles = new Marble[mNumPlayers][mNumMarbles];
		mMarbles[0][0] = new Marble(130, 130, 0);
	}

	@Override
	protected void preInit() {
		super.preInit();
		// This only records the request; the welcome step starts on the first preUpdate.
		setStep(TutorialSteps.WELCOME);
	}
	
	/**
	 * Hides the captions that startStep showed for stepNum. Hiding a caption that is not on screen
	 * does nothing, so the repeated EXCELLENT in the BLACKHOLE case is harmless.
	 */
	private void cleanUp(int stepNum) {
		
		switch (stepNum) {
		
			case TutorialSteps.WELCOME:
				hideText(WELCOME);
				hideText(A_FEW_THINGS);
				hideText(TAP);
				hideText(DRAG);
				hideText(DOUBLE);
			break;
			case TutorialSteps.TIMER:
				hideText(YOU_GOT_IT);
				hideText(TIMER);
				hideText(TIME_OUT);
			break;
			case TutorialSteps.BUMPERS:
				hideText(EASY);
				hideText(BUMPERS);
			break;
			case TutorialSteps.TARGET:
				hideText(GREAT);
				hideText(TARGETS);
			break;
			case TutorialSteps.RACE:
				hideText(EXCELLENT);
				hideText(RACE);
			break;
			case TutorialSteps.STARS:
				hideText(WAY_TO_GO);
				hideText(STARS);
			break;
			case TutorialSteps.BLACKHOLE:
				hideText(EXCELLENT);
				hideText(OPPONENT);
				hideText(BLACKHOLE);
			break;
			case TutorialSteps.CONGRATS:
				hideText(CONGRATS);
			break;
		}
	}
	
	/**
	 * Steps advance in different ways. WELCOME and TIMER create an EndPoint whose callback
	 * requests the next step. BUMPERS, RACE and STARS set mNumObstacles, which contacts count down
	 * before an endpoint is spawned. TARGET advances in preEndMode, and BLACKHOLE advances through
	 * the pit contact.
	 */
	private void startStep(int stepNum) {
		
		switch (stepNum) {
		
			case TutorialSteps.WELCOME:
				showText(WELCOME);
				showText(A_FEW_THINGS);
				showText(TAP);
				showText(DRAG);
				showText(DOUBLE);
				
				mEndPoint = new EndPoint(420, 120, new Runnable() {
					public void run() {
						setStep(TutorialSteps.TIMER);
					}
				});
				
			break;
			
			case TutorialSteps.TIMER:
				showText(YOU_GOT_IT);
				showText(TIMER);
				showText(TIME_OUT);
				
				mEndPoint = new EndPoint(260, 90, new Runnable() {
					public void run() {
						setStep(TutorialSteps.BUMPERS);
					}
				});
				
			break;
			
			case TutorialSteps.BUMPERS:
				showText(EASY);
				showText(BUMPERS);
				
				mNumObstacles = 2;
				
				// The bumpers are not stored. preBeginContact reaches them through the user data
				// of the colliding body.
				new Bumper(160, 80);
				new Bumper(380, 80);
			break;
			
			case TutorialSteps.TARGET:
				showText(GREAT);
				showText(TARGETS);	
				
				mTarget = new Target(280, 90);
			break;
			
			case TutorialSteps.RACE:
				showText(EXCELLENT);
				showText(RACE);
				
				mRacePoints = new RacePoint[3];
				
				mRacePoints[0] = new RacePoint(100, 100, 1);
				mRacePoints[1] = new RacePoint(200, 200, 2);
				mRacePoints[2] = new RacePoint(440, 60, 3);
				
				// Race points must be hit in order, starting with the one numbered 1.
				mPlayerScore = 1;
				
				mNumObstacles = mRacePoints.length;
			break;
			
			case TutorialSteps.STARS:
				showText(WAY_TO_GO);
				showText(STARS);
				
				mStars = new Star[5];
				
				mStars[0] = new Star(130, 60, Star.BRONZE);
				mStars[1] = new Star(200, 130, Star.SILVER);
				mStars[2] = new Star(270, 70, Star.GOLD);
				mStars[3] = new Star(360, 100, Star.SILVER);
				mStars[4] = new Star(420, 80, Star.BRONZE);
				
				mNumObstacles = mStars.length;
			break;
			
			case TutorialSteps.BLACKHOLE:
				showText(OPPONENT);
				showText(BLACKHOLE);
				
				mEnemyMarble = new Marble(360, 160, 0);
				mEnemyMarble.body.setLinearDamping(0.6f);
				egg.addSprite(mEnemyMarble, 5);
				
				mPit = new Pit(240, 160);
				egg.addSprite(mPit, 1);
			break;
			
			case TutorialSteps.CONGRATS:
				showText(CONGRATS);
			break;
		}
	}
	
	private void showText(TutorialText tt) {
		// The text is drawn at size 32, centred on the caption's point, on layer 8.
		Text t = new Text(tt.text, font, tt.x, tt.y, 32);
		t.setCentered();
		egg.addText(t, 8);
		
		textsOnScreen.put(tt, t);
	}
	
	private void hideText(TutorialText tt) {
		Text t = textsOnScreen.remove(tt);
		if (t != null)
			egg.removeText(t);
	}
	
	/**
	 * Nothing changes until the next preUpdate compares this value with mStepNum.
	 */
	private void setStep(int newStep) {
		mNextStep = newStep;
	}
	
	@Override
	public void preStartMode() {
		super.preStartMode();
		
		// Damping is reset to 0.6 each time a run starts. This undoes the 2.8 set when the marble
		// hits an EndPoint.
		if (mMode == Mode.RUNNING) {
			setDamping(0.6f);
		}
	}
	
	@Override
	protected void preUpdate() {
		super.preUpdate();
		
		// The old step is cleaned up before mStepNum changes, so cleanUp hides the captions of the
		// step being left.
		if (mNextStep > mStepNum) {
			cleanUp(mStepNum);
			mStepNum = mNextStep;
			startStep(mStepNum);
		}
			
		// Put the player's marble back after it fell into the pit
		if (mMoveBody) {
			// Velocity and spin are cleared before the teleport, so the marble comes to rest at
			// the reset spot.
			mMarbles[0][0].body.setLinearVelocity(new Vector2(0, 0));
			mMarbles[0][0].body.setAngularVelocity(0.0f);
			mMarbles[0][0].body.setTransform(new Vector2(14.21875f, 5.46875f), 0);
			mMoveBody = false;
		}
		
		// Only one spawn flag is handled per frame; another flag that is set waits for a later
		// frame.
		if (mSpawnBumperEndPoint) {
			mEndPoint = new EndPoint(270, 190, new Runnable() {
				@Override
				public void run() {
					setStep(TutorialSteps.TARGET);
				}
			});
			mSpawnBumperEndPoint = false;
		}
		
		else if (mSpawnRaceEndPoint) {
			mEndPoint = new EndPoint(320, 180, new Runnable() {
				@Override
				public void run() {
					setStep(TutorialSteps.STARS);
				}
			});
			mSpawnRaceEndPoint = false;
		}
		
		else if (mSpawnStarEndPoint) {
			mEndPoint = new EndPoint(490, 190, new Runnable() {
				@Override
				public void run() {
					setStep(TutorialSteps.BLACKHOLE);
				}
			});
			mSpawnStarEndPoint = false;
		}
	}
	
	@Override
	protected boolean preBeginContact(Body b1, Body b2, Vector2 point, Vector2 normal) {
		super.preBeginContact(b1, b2, point, normal);
		
		Object object1 = null;
		Object other = null;
		Marble m;
		// If either body is missing, both objects stay null and the contact is ignored.
		if (b1 != null && b2 != null) {
			object1 = b1.getUserData();
			other = b2.getUserData();
		}
		
		if (object1 != null && other != null) {
			if (object1 instanceof Marble || other instanceof Marble) {
				m = (Marble) (object1 instanceof Marble ? object1 : other);
				// When the marble was b2, other becomes b1's object. When both objects are
				// marbles, other stays a marble and no branch below matches.
				if (m != object1) other = object1;
				
				if (other instanceof EndPoint) {
					EndPoint p = (EndPoint) other;
					p.hit();
					// Heavy damping slows the marble after it reaches an endpoint.
					setDamping(2.8f);
				}
				
				else if (other instanceof Bumper) {
					Bumper b = (Bumper) other;
					// hit() is called up to three times and stops at the first true result, so a
					// bumper lowers mNumObstacles at most once per contact. With two bumpers, the
					// second break brings the count to 0 and raises the spawn flag.
					if (b.hit() || b.hit() || b.hit()) {
						mNumObstacles--;
						if (mNumObstacles <= 0)
							mSpawnBumperEndPoint = true;
					}
					
					new FloatingNumber(m.position.x, m.position.y, 1);

					m.addSmoke();
					
					// Bounce the marble away from the bumper
					if (other == b1.getUserData())
						m.body.applyLinearImpulse(new Vector2(normal.x * 32.0f/4, normal.y * 32.0f/4), new Vector2(point.x * 32.0f, point.y * 32.0f), true);
					else
						m.body.applyLinearImpulse(new Vector2(-normal.x * 32.0f/4, -normal.y * 32.0f/4), new Vector2(point.x * 32.0f, point.y * 32.0f), true);
					
					// Spin is cleared so that only the bounce impulse moves the marble.
					m.body.setAngularVelocity(0.0f);
				}
				
				else if (other instanceof RacePoint) {
					RacePoint rp = (RacePoint) other;
					// A point hit out of order is ignored. For example, with mPlayerScore at 1,
					// touching point 2 does nothing; touching point 1 makes the score 2 and the
					// count 2.
					if (rp.targetNum == mPlayerScore) {
						rp.hit();
						
						new FloatingNumber(m.position.x, m.position.y, 1);
						
						mPlayerScore++;
						mNumObstacles--;
						
						if (mNumObstacles == 0) {
							mPlayerScore = -1;
							mNumObstacles = -1;
							
							// When all points are done, every point turns green, fades over 500,
							// and is destroyed.
							for (int i = 0; i < mRacePoints.length; i++) {
								mRacePoints[i].setRGBA(0, 1, 0, 1);
								mRacePoints[i].addModifier(new FadeModifier(500, 1));
								CestosGame.getShared().destroy(mRacePoints[i]);
							}
							
							mSpawnRaceEndPoint = true; 
							return false;
						}
					}
				}
				
				else if (other instanceof Star) {
					Star s = (Star) other;
					s.hit();
					mNumObstacles--;
					
					// The floating number shows the star's type for types 1 to 3. A star of any
					// other type still counts but shows no number.
					if (s.type == 1) {
						new FloatingNumber(m.position.x, m.position.y, s.type);
					} else if (s.type == 2) {
						new FloatingNumber(m.position.x, m.position.y, s.type);
					} else if (s.type == 3) {
						new FloatingNumber(m.position.x, m.position.y, s.type);
					}
					
					if (mNumObstacles == 0) {
						mNumObstacles = -1;
						mSpawnStarEndPoint = true;
					}
				}
				
				else if (other instanceof Pit) {
					// Only the enemy falling in finishes the step. The player's marble is flagged
					// to be moved back in preUpdate.
					if (m == mEnemyMarble) {
						m.kill();
						setStep(TutorialSteps.CONGRATS);
					}
					else {
						mMoveBody = true;
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean canEndRunning() {
		// Outside the black-hole step, a run may always end.
		boolean canEnd = true;
		
		// During step 11 the run may end only once the enemy marble slows, in either direction.
		if (mEnemyMarble != null && mStepNum == TutorialSteps.BLACKHOLE) {			
			Vector2 vel = mEnemyMarble.body.getLinearVelocity(); 
			if (!(Math.abs(vel.x) < 0.1f && Math.abs(vel.y) < 0.1f))
				canEnd = false;
		}
		
		return canEnd;
	}
	
	@Override
	protected boolean shouldEndGame() {
		// This becomes true only after preEndMode changes CONGRATS to DONE.
		return (mStepNum == TutorialSteps.DONE);
	}
	
	@Override
	protected Winner[] getWinners() {
		// The tutorial reports no winners.
		return null;
	}
	
	@Override
	protected void preEndMode() {
		super.preEndMode();
		
		// The run in which the opponent fell into the pit ends the tutorial, its congratulations
		// still shown.
		if (mStepNum == TutorialSteps.CONGRATS)
			mStepNum = TutorialSteps.DONE;
		
		// RUNNING uses damping 0.6 in preStartMode. The target check runs when leaving that mode.
		// Scoring: under 22 gives 5 points, under 45 gives 3, and under 64 gives 1. At 64 or more
		// nothing happens and the step stays 6, so the player tries again.
		if (mPrevMode == Mode.RUNNING && mTarget != null) {
		
			// Points depend on how close to the target's center the marble stopped
			float dist = (float) Math.sqrt((mMarbles[0][0].position.x - mTarget.position.x) * (mMarbles[0][0].position.x - mTarget.position.x)
					+ (mMarbles[0][0].position.y - mTarget.position.y) * (mMarbles[0][0].position.y - mTarget.position.y));
			// For example, a marble stopping at (300,110) with the target at (280,90) is
			// sqrt(400+400), about 28.3, from the centre. That is not under 22 but is under 45, so
			// it earns 3.
			if (dist < 22) {
				new FloatingNumber(mMarbles[0][0].position.x, mMarbles[0][0].position.y, 5);
				if (mTarget != null)
					mTarget.kill();
				setStep(TutorialSteps.RACE);
			}
			else if (dist < 45) {
				new FloatingNumber(mMarbles[0][0].position.x, mMarbles[0][0].position.y, 3);
				if (mTarget != null)
					mTarget.kill();
				setStep(TutorialSteps.RACE);
			}
			else if (dist < 64) {
				new FloatingNumber(mMarbles[0][0].position.x, mMarbles[0][0].position.y, 1);
				if (mTarget != null)
					mTarget.kill();
				setStep(TutorialSteps.RACE);
			}
		}
	}
	
	/**
	 * A plain holder for a caption and its position, used only as a constant and a map key.
	 */
	private static class TutorialText {
		String text;
		int x;
		int y;
		
		public TutorialText(String text, int x, int y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}
}
