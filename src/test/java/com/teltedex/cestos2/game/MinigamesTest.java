/*
 * Drives each minigame without a real opponent. start fills the shared Holder data with the user
 * and a made-up rival, fixes the seed, builds MultiplayerGameMenu and steps frames with
 * FrameDriver. The tests then play by passing handlePacket the packets a server would send.
 * runTurn pushes only this player's marbles and steps until the turn advances or the game ends.
 * Scores are read from the menu's scores text. Most tests place a marble on a scoring object, run
 * one turn, check the score, and then end the game by having the rival leave.
 */
package com.teltedex.cestos2.game;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.badlogic.gdx.math.Vector2;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.activities.MultiplayerGameMenu;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.cestos2server.Move;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.opengl.FrameDriver;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketMoves;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each multiplayer game, two players, started from MultiplayerGameMenu as PregameMenu starts it. */
@RunWith(RobolectricTestRunner.class)
public class MinigamesTest {
	/**
	 * Per-test state filled by start; egg is the engine singleton that FrameDriver steps.
	 */
	MultiplayerGameMenu menu;
	MultiplayerCestosGame game;
	PlayerData rival;
	final Eggine egg = Eggine.getShared();

	void start(int mapMode) throws Exception {
		launch();
		rival = new PlayerData();
		// The rival's ids are the user's plus one, so they differ from the user's.
		rival.id = cm.user.id + 1;
		rival.swarm_id = cm.user.swarm_id + 1;
		rival.username = "Rival";
		Holder.playerDatas = new PlayerData[] {new PlayerData(cm.user), rival};
		Holder.mapMode = mapMode;
		egg.rand.seed = 20121212; // as PlayMenu seeds it from PacketGame: the same game each run
		// Clears queued packets, so none from an earlier game reaches this one.
		CestosGame.waitingPackets.clear();
		menu = Robolectric.buildActivity(MultiplayerGameMenu.class).setup().get();
		FrameDriver.load(egg);
		game = (MultiplayerCestosGame) CestosGame.getShared();
		// The game must be the class Minigames registers for this map mode, and one frame must
		// bring it to ORDERS.
		assertSame(Minigames.games[mapMode], game.getClass());
		FrameDriver.frames(egg, 1);
		assertEquals(Mode.ORDERS, game.mMode);
	}

	Marble mine() {
		return game.mMarbles[game.mPlayerNum][0];
	}

	/** The first object of this type in the physics world. */
	<T> T find(Class<T> type) {
		java.util.List<Object> found = OnlinePartner.objects(game, type);
		assertFalse("no " + type.getSimpleName(), found.isEmpty());
		return type.cast(found.get(0));
	}

	static void place(Marble m, float x, float y) {
		// Converts screen pixels to physics units: 32 pixels per unit, after shifting x by 44
		// pixels. For example, (108, 64) becomes (2, 2).
		m.body.setTransform((x - 44) / 32f, y / 32f, 0);
	}

	/** Feeds the turn's moves as the server sends them, each marble given (vx, 0), and runs the turn out. */
	void runTurn(float vx) {
		// Every marble of every player gets a move, but only this player's get vx, so the rival
		// stays still.
		Move[][] moves = new Move[game.mNumPlayers][game.mNumMarbles];
		for (int p = 0; p < moves.length; p++)
			for (int i = 0; i < game.mNumMarbles; i++)
				moves[p][i] = new Move(0, 0, p == game.mPlayerNum ? vx : 0, 0);
		int turn = game.mTurn;
		menu.handlePacket(new PacketMoves(turn, moves));
		// Steps at most 2000 frames, stopping once mTurn moves on or the game is over. The
		// assertion then fails if neither happened.
		for (int i = 0; i < 2000 && game.mTurn == turn && game.mMode != Mode.GAME_OVER; i++)
			FrameDriver.frames(egg, 1);
		assertTrue(game.mTurn == turn + 1 || game.mMode == Mode.GAME_OVER);
	}

	int myScore() {
		String text = ((TextView) menu.findViewById(R.id.scores)).getText().toString();
		String key = cm.user.username + ": ";
		// Takes the number after "name: " up to the next space or the end. For user "Me", "Me: 5
		// Rival: 0" gives 5.
		int at = text.indexOf(key) + key.length();
		int end = text.indexOf(' ', at);
		return Integer.parseInt(text.substring(at, end < 0 ? text.length() : end));
	}

	/** The rival leaves: the game ends with this player first and the rival second. */
	void rivalLeavesAndIWin() {
		menu.handlePacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, rival.id));
		FrameDriver.frames(egg, 1);
		assertEquals(Mode.GAME_OVER, game.mMode);
		assertPlaces(0, 1);
	}

	void assertPlaces(int mine, int rivals) {
		// Winners are indexed by player slot, and places count from 0 for first.
		Winner[] w = game.getWinners();
		assertEquals(cm.user.id, w[game.mPlayerNum].userId);
		assertEquals(mine, w[game.mPlayerNum].place);
		assertEquals(rivals, w[1 - game.mPlayerNum].place);
	}

	@Test
	public void targetPracticeScoresAMarbleOnTheTarget() throws Exception {
		start(Minigames.TARGETPRACTICE);
		// target is read by reflection from the concrete game class's own field.
		java.lang.reflect.Field f = game.getClass().getDeclaredField("target");
		f.setAccessible(true);
		Sprite target = (Sprite) f.get(game);
		place(mine(), target.position.x, target.position.y);
		runTurn(0);
		// A marble resting on the target scores 5.
		assertEquals(5, myScore());
		rivalLeavesAndIWin();
	}

	@Test
	public void pinballScoresABumperHit() throws Exception {
		start(Minigames.PINBALL);
		Bumper b = find(Bumper.class);
		// Puts the marble 4 pixels short of touching the bumper on its left, so a vx of 40 drives
		// it into the bumper.
		place(mine(), b.position.x - Bumper.RADIUS - Marble.RADIUS - 4, b.position.y);
		runTurn(40);
		assertTrue(myScore() >= 1);

		// Another bumper as the contact's first body: the marble, on its right, bounces on to the right.
		java.util.List<Object> bumpers = OnlinePartner.objects(game, Bumper.class);
		Bumper c = (Bumper) bumpers.get(bumpers.size() - 1);
		Marble m = mine();
		place(m, c.position.x + Bumper.RADIUS + Marble.RADIUS, c.position.y);
		m.body.setLinearVelocity(0, 0);
		game.preBeginContact(c.body, m.body, m.body.getPosition(), new Vector2(1, 0));
		assertTrue(m.body.getLinearVelocity().x > 0);

		// The hit shrank the bumper to 0.75; it grows back to full size over 300 ms.
		FrameDriver.frames(egg, 1); // the growth starts
		long grown = Eggine.getTime();
		Thread.sleep(100);
		FrameDriver.frames(egg, 1);
		// The expected scale grows from 0.75 by 0.25 per 300 ms since the growth started, capped
		// at 1. After 100 ms, for example, it is about 0.833.
		assertEquals(Math.min(1f, 0.75f + 0.25f * (Eggine.getTime() - grown) / 300f), c.scaleX, 0.01f);
		rivalLeavesAndIWin();
	}

	@Test
	public void mineFieldTakesAPointForAMine() throws Exception {
		start(Minigames.MINEFIELD);
		Mine m = find(Mine.class);
		place(mine(), m.position.x, m.position.y);
		runTurn(0);
		// The mine that was hit must be gone, so the first Mine found is now a different one, and
		// the score must be at most 9.
		assertTrue(find(Mine.class) != m);
		assertTrue(myScore() <= 9);
		rivalLeavesAndIWin();
	}

	@Test
	public void starCollectorScoresAStar() throws Exception {
		start(Minigames.STAR_COLLECTOR);
		Star s = find(Star.class);
		place(mine(), s.position.x, s.position.y);
		runTurn(0);
		// The score is expected to equal the star's type.
		assertEquals(s.type, myScore());
		rivalLeavesAndIWin();
	}

	@Test
	public void blackHoleSwallowsMarblesAndEndsTheGame() throws Exception {
		start(Minigames.BLACKHOLE);
		Pit pit = find(Pit.class);
		// Every one of this player's marbles starts in the pit, so the player dies and the game
		// ends with the rival in first place.
		for (Marble m : game.mMarbles[game.mPlayerNum])
			place(m, pit.position.x, pit.position.y);
		runTurn(0);
		for (Marble m : game.mMarbles[game.mPlayerNum])
			assertTrue(m.dead);
		assertTrue(game.mPlayers[game.mPlayerNum].dead);
		assertEquals(Mode.GAME_OVER, game.mMode);
		assertPlaces(1, 0);
	}

	@Test
	public void raceCountsThePointsInOrder() throws Exception {
		start(Minigames.RACE);
		RacePoint first = null;
		for (Object o : OnlinePartner.objects(game, RacePoint.class))
			if (((RacePoint) o).targetNum == 1)
				first = (RacePoint) o;
		place(mine(), first.position.x, first.position.y);
		runTurn(0);
		// Reaching race point 1 must leave a score of 2.
		assertEquals(2, myScore());
		rivalLeavesAndIWin();
	}

	@Test
	public void turnCycleRunsOnTheTimerAndTheServersMoves() throws Exception {
		start(Minigames.TARGETPRACTICE);
		android.view.View waiting = menu.findViewById(R.id.waiting);
		game.timerStarted -= 16000; // the 15 s to give orders run out
		FrameDriver.frames(egg, 1);
		assertEquals(Mode.WAITING, game.mMode);
		assertEquals(android.view.View.VISIBLE, waiting.getVisibility());

		// Empty moves for two players of three marbles, tagged turn 2 while the game waits for
		// turn 1, so the menu must drop them.
		Move[][] none = {{new Move(), new Move(), new Move()}, {new Move(), new Move(), new Move()}};
		menu.handlePacket(new PacketMoves(2, none)); // not this turn's: dropped
		FrameDriver.frames(egg, 1);
		assertEquals(Mode.WAITING, game.mMode);

		// Null entries stand for marbles without a move. The one push is enough for the turn to
		// run.
		Move[][] moves = {{new Move(0, 0, 100, 0), null, null}, {null, null, null}};
		menu.handlePacket(new PacketMoves(1, moves));
		FrameDriver.frames(egg, 1);
		assertEquals(Mode.RUNNING, game.mMode);
		assertNotEquals(android.view.View.VISIBLE, waiting.getVisibility());

		// The rival leaves while the marbles run: marked dead once the turn is over.
		menu.handlePacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, rival.id));
		FrameDriver.frames(egg, 1);
		assertFalse(game.mPlayers[1 - game.mPlayerNum].dead);
		// Steps at most 2000 frames for the marbles to come to rest.
		for (int i = 0; i < 2000 && game.mMode == Mode.RUNNING; i++)
			FrameDriver.frames(egg, 1);
		assertTrue(game.mPlayers[1 - game.mPlayerNum].dead);
		assertEquals(Mode.GAME_OVER, game.mMode);
		assertPlaces(0, 1);
	}
}
