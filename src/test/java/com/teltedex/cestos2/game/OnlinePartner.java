/*
 * Plays one side of a real online two-player match through the app's screens. The partner test
 * prints play's result after the ONLINE: prefix. spawn runs that test in a child JVM, and result
 * reads the prefixed line back from its log. play signs in, asks for a two-player game and checks
 * the pregame names. It then loops over turns, giving orders with simulated touches chosen by
 * giveOrders, until the game is over, and finally reads the scoreboard. objects and nearest find
 * the physics bodies of a type and the closest of them; MinigamesTest also uses objects.
 */
package com.teltedex.cestos2.game;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.activities.MainMenu;
import com.teltedex.cestos2.activities.MultiplayerGameMenu;
import com.teltedex.cestos2.activities.PlayMenu;
import com.teltedex.cestos2.activities.PregameMenu;
import com.teltedex.cestos2.activities.ScoreboardMenu;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.opengl.EggineGLSurfaceView;
import com.teltedex.eggine.opengl.FrameDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One player of an online game, played through the app's screens from PlayMenu to ScoreboardMenu.
 * OnlinePlayTest plays one side in its own JVM and runs this class in a second JVM, as a second
 * install, for the other side. The "aimer" plays to win; the other side plays to lose.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePartner {
	/**
	 * Marks the result line in the partner's mixed log output.
	 */
	static final String LINE = "ONLINE:";

	@Test
	public void partner() throws Exception {
		// This side plays to lose and types no chat.
		System.out.println(LINE + play(false, null));
	}

	/** Starts this class as the other player, in a JVM of its own. */
	public static Process spawn() throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the same java binary and class path as this JVM, passing on only those listed
		// properties that are set.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String p : new String[] {"robolectric.usePreinstrumentedJars", "cestos.server.host", "cestos.web.host", "db.user", "db.password"})
			if (System.getProperty(p) != null)
				cmd.add("-D" + p + "=" + System.getProperty(p));
		cmd.add("org.junit.runner.JUnitCore");
		cmd.add(OnlinePartner.class.getName());
		// Output and errors both go to target/online-partner.log, replacing any earlier log;
		// result reads this file.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/online-partner.log")).start();
	}

	/** The partner's result line, once its run is over. */
	public static String result(Process partner) throws Exception {
		// Waits up to 300 s for the partner to exit. If several lines carry the prefix, the last
		// one is kept.
		assertTrue("partner finished", partner.waitFor(300, java.util.concurrent.TimeUnit.SECONDS));
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new java.io.FileInputStream("target/online-partner.log")))) {
			String line, result = null;
			while ((line = r.readLine()) != null)
				if (line.startsWith(LINE))
					result = line.substring(LINE.length());
			assertNotNull("partner's result (see target/online-partner.log)", result);
			return result;
		}
	}

	static void awaitFrames(String what, BooleanSupplier condition, int limit) throws InterruptedException {
		// Each round steps one frame and drains the main looper, failing after limit rounds. Every
		// 50 rounds it sleeps 5 ms to let other threads run.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > limit)
				fail("timed out waiting for " + what);
			FrameDriver.frames(Eggine.getShared(), 1);
			shadowOf(Looper.getMainLooper()).idle();
			if (i % 50 == 0)
				Thread.sleep(5);
		}
	}

	static Intent awaitScreen(android.app.Activity from, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		// Works like nextScreen but with the caller's time limit, used where 15 s may be too
		// short, such as the 120 s wait for a match.
		while ((next = shadowOf(from).getNextStartedActivity()) == null) {
			assertTrue("a screen after " + from.getClass().getSimpleName(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("screen: " + next.getComponent().getShortClassName());
		return next;
	}

	/**
	 * Plays a two-player game from the main menu's play button; a chat line, when given, is typed
	 * in the game. Returns what the player saw: the map, the players and the scoreboard, and the
	 * in-game chat.
	 */
	public static String play(boolean aimer, String chatLine) throws Exception {
		if (Thread.getDefaultUncaughtExceptionHandler() == null) // a device always has one
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		MainMenu main = launch();
		main.findViewById(R.id.play).performClick();
		PlayMenu play = open(nextScreen(main));
		play.findViewById(R.id.twos).performClick();
		Intent next = awaitScreen(play, 120000);
		assertEquals(PregameMenu.class.getName(), next.getComponent().getClassName());
		PregameMenu pregame = open(next);
		String players = "";
		// Builds "name_0 vs name_1" and compares it with this user and the other player in
		// Holder.playerDatas, so slot 0 must show this user.
		for (int slot = 0; slot < 2; slot++)
			players += ((TextView) pregame.findViewById(slot == 0 ? R.id.name_0 : R.id.name_1)).getText() + (slot == 0 ? " vs " : "");
		String me = cm.user.username, other = null;
		for (PlayerData pd : Holder.playerDatas)
			if (pd.id != cm.user.id)
				other = pd.username;
		assertEquals(me + " vs " + other, players);
		int map = Holder.mapMode;
		System.out.println("map: " + map);

		// Advances the looper's clock by 15 s, so PregameMenu's delayed tasks run without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the map spinner
		MultiplayerGameMenu menu = open(nextScreen(pregame));
		Eggine egg = Eggine.getShared();
		egg.useSafeTouchEvents = false;
		FrameDriver.load(egg);
		MultiplayerCestosGame game = (MultiplayerCestosGame) CestosGame.getShared();
		assertSame(Minigames.games[map], game.getClass());
		EggineGLSurfaceView view = (EggineGLSurfaceView) menu.findViewById(R.id.surfaceview);

		java.util.Set<String> chat = new java.util.LinkedHashSet<String>();
		TextView chatView = (TextView) menu.findViewById(R.id.textBox);
		// At most 60 turns. Each waits for ORDERS or GAME_OVER and collects the chat. It then
		// gives orders, which must switch the game to WAITING, and waits for the turn's moves to
		// arrive.
		for (int turn = 0; turn < 60; turn++) {
			awaitFrames("orders or the end", () -> game.mMode == Mode.ORDERS || game.mMode == Mode.GAME_OVER, 20000);
			// An ordered set keeps each chat line once, in the order first seen, even though every
			// turn rereads the whole box.
			chat.addAll(java.util.Arrays.asList(chatView.getText().toString().split("\n")));
			if (game.mMode == Mode.GAME_OVER)
				break;

			FrameDriver.frames(egg, 10); // a player looks at the field a moment before giving orders
			giveOrders(game, view, aimer);
			assertEquals(Mode.WAITING, game.mMode);
			awaitFrames("the turn's moves", () -> game.mMode != Mode.WAITING, 100000);
			if (turn == 0 && chatLine != null) { // both players are in the game by now
				// The touch on text_entry comes first; the message is then set on text_entry_long
				// and sent.
				menu.findViewById(R.id.text_entry).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				((EditText) menu.findViewById(R.id.text_entry_long)).setText(chatLine);
				menu.findViewById(R.id.send).performClick();
			}
		}
		assertEquals(Mode.GAME_OVER, game.mMode);
		// The scoreboard follows the server's winners packet. After it arrives, up to 500 frames
		// are stepped for the game to reach LEAVE_GAME.
		awaitFrames("the winners", () -> menu.gotWinnersPacket, 100000);
		for (int i = 0; i < 500 && game.mMode != Mode.LEAVE_GAME; i++) { // the game shows its end for 2 s
			FrameDriver.frames(egg, 1);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		chat.addAll(java.util.Arrays.asList(chatView.getText().toString().split("\n")));
		ScoreboardMenu board = open(awaitScreen(menu, 10000));
		ListView rows = (ListView) board.findViewById(R.id.list);
		// Each row adds place, suffix, name, coins and xp separated by spaces and ends with "; ",
		// for example "1 st Me 10 20; ".
		StringBuilder sb = new StringBuilder("map=" + map + " board=");
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			android.view.View row = rows.getAdapter().getView(i, null, rows);
			for (int id : new int[] {R.id.place, R.id.suffix, R.id.name, R.id.coins, R.id.xp})
				sb.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.xp ? "; " : " ");
		}
		return sb + "chat=" + String.join("|", chat);
	}

	static List<Object> objects(CestosGame game, Class<?> type) {
		// Collects the user data of each physics body whose data is an instance of type, in the
		// world's body order.
		Array<Body> bodies = new Array<Body>();
		game.world.getBodies(bodies);
		List<Object> found = new ArrayList<Object>();
		for (Body b : bodies)
			if (type.isInstance(b.getUserData()))
				found.add(b.getUserData());
		return found;
	}

	/** Aims each own marble as the player's side plays this map, then submits with a second finger. */
	static void giveOrders(MultiplayerCestosGame game, EggineGLSurfaceView view, boolean aimer) throws Exception {
		int map = Holder.mapMode;
		// first is cleared after the first live marble, so in target practice only that marble
		// goes for the target.
		boolean first = true;
		for (Marble m : game.mMarbles[game.mPlayerNum]) {
			if (m.dead)
				continue;
			Sprite aim = null;
			boolean stopOnIt = false;
			// The winning side chases the target, bumpers or stars. The losing side chases live
			// mines or pits. Any other map and side leaves aim null, and the marble is skipped.
			if (map == Minigames.TARGETPRACTICE && aimer && first) {
				java.lang.reflect.Field f = TargetPractice().getDeclaredField("target");
				f.setAccessible(true);
				aim = (Sprite) f.get(game);
				stopOnIt = true;
			} else if (map == Minigames.PINBALL && aimer) {
				aim = nearest(m, objects(game, Bumper.class));
			} else if (map == Minigames.MINEFIELD && !aimer) {
				List<Object> live = new ArrayList<Object>();
				for (Object o : objects(game, Mine.class))
					if (((Mine) o).active && !((Mine) o).isDead)
						live.add(o);
				aim = nearest(m, live);
			} else if (map == Minigames.STAR_COLLECTOR && aimer) {
				aim = nearest(m, objects(game, Star.class));
			} else if (map == Minigames.BLACKHOLE && !aimer) {
				aim = nearest(m, objects(game, Pit.class));
			}
			first = false;
			if (aim == null)
				continue;
			float dx = aim.position.x - m.position.x, dy = aim.position.y - m.position.y;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			// A marble within 1 pixel of its aim is left alone, which also keeps the division by
			// dist below away from zero.
			if (dist < 1)
				continue;
			// A marble given a drag of s pixels runs about 6.67 s pixels before it stops.
			float s = stopOnIt ? Math.min(100, dist / 6.67f) : 100;
			// The drag runs from the marble toward the aim, s pixels along the unit vector (dx,
			// dy) / dist.
			TutorialTest.touch(view, MotionEvent.ACTION_DOWN, m.position.x, m.position.y);
			TutorialTest.touch(view, MotionEvent.ACTION_UP, m.position.x + dx / dist * s, m.position.y + dy / dist * s);
		}
		// The second finger submits the orders even when no marble was aimed.
		Eggine.getShared().touchHandler.onTouch(MotionEvent.ACTION_POINTER_DOWN, 0, 0);
	}

	static Class<?> TargetPractice() {
		return Minigames.games[Minigames.TARGETPRACTICE];
	}

	static Sprite nearest(Marble m, List<Object> candidates) {
		// Keeps the candidate with the smallest squared distance, and the earliest one on ties.
		// Returns null for an empty list.
		Sprite best = null;
		float bestDist = Float.MAX_VALUE;
		for (Object o : candidates) {
			Sprite s = (Sprite) o;
			float dx = s.position.x - m.position.x, dy = s.position.y - m.position.y;
			if (dx * dx + dy * dy < bestDist) {
				bestDist = dx * dx + dy * dy;
				best = s;
			}
		}
		return best;
	}
}
