/*
 * Runs the solo tutorial under Robolectric, advancing frames by hand and touching the game surface
 * at world coordinates. One test checks that a flick moves the marble and advances the tutorial
 * step. The others jump to step 11 and check that its opponent marble either falls into the pit,
 * ending the game, or is drawn where its physics body lies. The private step counter, the setStep
 * method and the opponent field are reached through reflection.
 */
package com.teltedex.cestos2.game;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.teltedex.cestos2.activities.SoloGameMenu;
import com.teltedex.cestos2.minigames.Tutorial;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.opengl.EggineGLSurfaceView;
import com.teltedex.eggine.opengl.FrameDriver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/** Touches the game's surface at a point of the world, as a finger would. */
	static void touch(EggineGLSurfaceView view, int action, float worldX, float worldY) {
		// Maps world to screen by scale plus offset; y is subtracted from the screen height
		// because screen y grows downward. For example, with scale 1, offsets 0 and an
		// 800-pixel-high screen, world y 120 becomes screen y 680.
		float x = worldX * Eggine.screenScaleX + Eggine.screenOffsetX;
		float y = Eggine.screenHeight - (worldY * Eggine.screenScaleY + Eggine.screenOffsetY);
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with equal down and event times and a meta state of 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static int step(Tutorial t) throws Exception {
		// mStepNum is private, so it is read through reflection.
		Field f = Tutorial.class.getDeclaredField("mStepNum");
		f.setAccessible(true);
		return f.getInt(t);
	}

	/** Opens the tutorial's screen after sign-in and runs the game's first frame. */
	static SoloGameMenu start() throws Exception {
		launch();
		SoloGameMenu menu = Robolectric.buildActivity(SoloGameMenu.class).setup().get();
		FrameDriver.load(Eggine.getShared());
		FrameDriver.frames(Eggine.getShared(), 1);
		return menu;
	}

	@Test
	public void flickReachesTheEndPointAndAdvancesTheStep() throws Exception {
		SoloGameMenu menu = start();
		Eggine egg = Eggine.getShared();
		egg.useSafeTouchEvents = false;
		Tutorial game = (Tutorial) CestosGame.getShared();
		assertSame(menu, CestosGame.menu);
		assertEquals(0, step(game));
		assertEquals(Mode.ORDERS, game.mMode);

		Marble m = game.mMarbles[0][0];
		float x0 = m.position.x, y0 = m.position.y;
		EggineGLSurfaceView view = (EggineGLSurfaceView) menu.findViewById(com.teltedex.cestos2.R.id.surfaceview);
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, 420, 120); // the end point
		touch(view, MotionEvent.ACTION_UP, 420, 120);
		// Dragging from the marble's position to the end point must give it a speed of 100, within
		// 0.5.
		assertEquals(100f, m.v.mag, 0.5f);
		egg.touchHandler.onTouch(MotionEvent.ACTION_POINTER_DOWN, 0, 0); // a second finger submits
		assertEquals(Mode.RUNNING, game.mMode);

		// Runs at most 600 frames, stopping once the step leaves 0; the step reached after the run
		// must then be 3.
		for (int i = 0; i < 600 && step(game) == 0; i++)
			FrameDriver.frames(egg, 1);
		assertTrue("marble moved", m.position.x > x0 + 100);
		assertEquals(3, step(game));
	}

	/**
	 * Opens the tutorial at step 11, in which an opponent marble and a pit appear, gives the
	 * opponent this speed and submits the run; returns the opponent.
	 */
	static Marble opponentRunning(float vx) throws Exception {
		start();
		Tutorial game = (Tutorial) CestosGame.getShared();
		Method setStep = Tutorial.class.getDeclaredMethod("setStep", int.class);
		setStep.setAccessible(true);
		// Jumps straight to step 11 and runs one frame so that the step's opponent and pit are in
		// place.
		setStep.invoke(game, 11);
		FrameDriver.frames(Eggine.getShared(), 1);
		Field f = Tutorial.class.getDeclaredField("mEnemyMarble");
		f.setAccessible(true);
		Marble enemy = (Marble) f.get(game);
		// Sets the velocity on the physics body directly instead of flicking.
		enemy.body.setLinearVelocity(vx, 0);
		// A second finger going down submits the run, as in the flick test.
		Eggine.getShared().touchHandler.onTouch(MotionEvent.ACTION_POINTER_DOWN, 0, 0);
		return enemy;
	}

	@Test
	public void opponentInThePitEndsTheTutorial() throws Exception {
		Marble enemy = opponentRunning(-6); // left, into the pit
		Eggine egg = Eggine.getShared();
		Tutorial game = (Tutorial) CestosGame.getShared();
		// Capped at 1200 frames, so a run that never ends fails the assertions instead of looping
		// for ever.
		for (int i = 0; i < 1200 && game.mMode != Mode.GAME_OVER; i++)
			FrameDriver.frames(egg, 1);
		assertTrue(enemy.dead);
		assertEquals(Mode.GAME_OVER, game.mMode);
	}

	@Test
	public void opponentMarbleIsDrawnWhereItsBodyIs() throws Exception {
		Marble enemy = opponentRunning(3); // a run lasts while it moves right
		FrameDriver.frames(Eggine.getShared(), 10);
		// Converts the body's physics x to world x at 32 per unit plus 44; it must lie more than 5
		// past 404, and the drawn position must match it within 0.01.
		float bodyX = enemy.body.getPosition().x * 32 + 44;
		assertTrue("body moved", bodyX > 404 + 5);
		assertEquals(bodyX, enemy.position.x, 0.01f);
	}
}
