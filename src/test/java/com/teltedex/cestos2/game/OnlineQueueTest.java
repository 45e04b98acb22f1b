/*
 * Drives the app's screens under Robolectric against a TestClient bot that speaks the protocol to
 * the game server. It covers leaving the two-player queue, each player leaving a running game, and
 * a private invite that is first declined and then accepted. Screens are chained with nextScreen
 * and open, dialogs and screens are awaited by polling, and the engine is stepped by hand with
 * FrameDriver. startGame leaves the app on the game screen and invite leaves it on the play
 * screen, so the tests can carry on from there.
 */
package com.teltedex.cestos2.game;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static com.teltedex.cestos2server.TestServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.activities.MainMenu;
import com.teltedex.cestos2.activities.MultiplayerGameMenu;
import com.teltedex.cestos2.activities.PlayMenu;
import com.teltedex.cestos2.activities.PregameMenu;
import com.teltedex.cestos2.activities.RankingsMenu;
import com.teltedex.cestos2.activities.ScoreboardMenu;
import com.teltedex.cestos2.activities.StatsMenu;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2server.TestClient;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.opengl.FrameDriver;
import com.teltedex.packets.PacketGame;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketJoinGameQueue;
import com.teltedex.packets.PacketPrivateGame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app against a second player speaking the protocol from a socket. */
@RunWith(RobolectricTestRunner.class)
public class OnlineQueueTest {
	/**
	 * Polls until Robolectric's latest dialog is a different object from the given one, so a
	 * dialog left over from an earlier click is not mistaken for the new one; returns the newer
	 * dialog.
	 */
	static Dialog latestDialogAfter(Dialog before) throws InterruptedException {
		await("a dialog", () -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void leavingTheQueueAndTheOtherPlayerLeavingTheGame() throws Exception {
		MainMenu main = launch();
		try (TestClient bot = TestClient.login(newSwarmId(), "Quitter" + newSwarmId())) {
			main.findViewById(R.id.play).performClick();
			PlayMenu play = open(nextScreen(main));
			play.findViewById(R.id.twos).performClick();
			Dialog finding = ShadowDialog.getLatestDialog();
			assertTrue(finding.isShowing());
			// The back key on the finding dialog takes this player out of the queue, so the bot
			// joining afterwards must find nobody to pair with.
			finding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			await("the queue left", () -> !finding.isShowing());
			bot.send(new PacketJoinGameQueue(2));
			// The server acknowledges a queue join with a packet of the same type, as in
			// ServerTest.
			bot.expect(PacketJoinGameQueue.class);
			bot.expectNothing(1000); // nobody left in the queue to play with

			// This player leaves a game with the back key: the other is told, this one sees the scoreboard.
			MultiplayerGameMenu menu = startGame(bot);
			menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// The bot passes over other packets until it gets a game event; its data must be this
			// player's id.
			assertEquals(cm.user.id, bot.skipTo(PacketGameEvent.class).data);
			assertEquals(ScoreboardMenu.class.getName(), nextScreen(menu).getComponent().getClassName());

			// The other player leaves: this one wins.
			bot.send(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, bot.me.id)); // back in the lobby
			bot.send(new PacketJoinGameQueue(2));
			bot.expect(PacketJoinGameQueue.class);
			menu = startGame(bot);
			// After startGame the shared game is the multiplayer kind; it is kept so the players
			// and mode can be inspected once the bot leaves.
			MultiplayerCestosGame game = (MultiplayerCestosGame) CestosGame.getShared();
			bot.send(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, bot.me.id));
			// The lambda below needs an effectively final variable, and menu is reassigned above.
			MultiplayerGameMenu ended = menu;
			OnlinePartner.awaitFrames("the winners", () -> ended.gotWinnersPacket, 100000);
			// With two seats, 1 - mPlayerNum is the other seat (0 gives 1, 1 gives 0), and that
			// player must be dead after leaving.
			assertTrue(game.mPlayers[1 - game.mPlayerNum].dead);
			// Steps one frame at a time, at most 500 frames with 10 ms sleeps, until the game
			// reaches LEAVE_GAME; only then is the next screen read.
			for (int i = 0; i < 500 && game.mMode != Mode.LEAVE_GAME; i++) {
				FrameDriver.frames(Eggine.getShared(), 1);
				Thread.sleep(10);
			}
			ScoreboardMenu board = open(nextScreen(menu));
			ListView rows = (ListView) board.findViewById(R.id.list);
			// The adapter builds the first row's view directly, with no layout pass, so the place,
			// name and coins can be read from it.
			android.view.View first = rows.getAdapter().getView(0, null, rows);
			assertEquals("1", ((TextView) first.findViewById(R.id.place)).getText().toString());
			assertEquals(cm.user.username, ((TextView) first.findViewById(R.id.name)).getText().toString());
			assertEquals("+10", ((TextView) first.findViewById(R.id.coins)).getText().toString());
		}
	}

	/** Joins the two-player queue, where the bot waits, and plays into the game screen. */
	static MultiplayerGameMenu startGame(TestClient bot) throws Exception {
		// Builds a new PlayMenu directly instead of navigating from the main menu.
		PlayMenu play = org.robolectric.Robolectric.buildActivity(PlayMenu.class).setup().get();
		play.findViewById(R.id.twos).performClick();
		// The bot's game packet shows that the two players were matched, before the app is
		// expected to change screens.
		bot.skipTo(PacketGame.class);
		PregameMenu pregame = open(OnlinePartner.awaitScreen(play, 10000));
		// Advances the main looper's clock by 15 seconds so that delayed work posted on the
		// pregame screen runs and the game screen comes next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		MultiplayerGameMenu menu = open(nextScreen(pregame));
		// Loads the engine for the new game so that later frames can be driven.
		FrameDriver.load(Eggine.getShared());
		return menu;
	}

	/** From the rankings, the other player's popup, its head-to-head button and a map: the invite goes out. */
	static PlayMenu invite(TestClient bot, int map) throws Exception {
		MainMenu main = launch();
		main.findViewById(R.id.stats).performClick();
		StatsMenu stats = open(nextScreen(main));
		stats.findViewById(R.id.rankings_button).performClick();
		RankingsMenu rankings = open(nextScreen(stats));
		ListView rows = (ListView) rankings.findViewById(R.id.list);
		// The rankings list fills asynchronously, so the click waits for at least one row.
		await("the rankings", () -> rows.getAdapter().getCount() > 0);
		Dialog before = ShadowDialog.getLatestDialog();
		rows.performItemClick(null, 0, 0); // the top player: the bot
		// Passing the dialog from before the click ensures the popup read here is the one that
		// click opened.
		Dialog popup = latestDialogAfter(before);
		assertEquals(bot.me.username, ((TextView) popup.findViewById(R.id.username)).getText().toString().trim());
		popup.findViewById(R.id.private_game).performClick();
		Dialog maps = latestDialogAfter(popup);
		maps.findViewById(R.id.map3).performClick();
		Intent intent = nextScreen(rankings);
		// The intent's privateMapId extra carries the chosen map; -1 is the fallback when the
		// extra is absent.
		assertEquals(map, intent.getIntExtra("privateMapId", -1));
		return open(intent);
	}

	@Test
	public void privateGameDeclinedThenAccepted() throws Exception {
		ensureRunning();
		try (TestClient bot = TestClient.login(newSwarmId(), "Rival" + newSwarmId())) {
			// Sets the bot's level one above the highest stored level so that it is the top
			// rankings row, the row invite clicks.
			int top = ((Number) query("SELECT MAX(level) FROM c2_users")).intValue();
			update("UPDATE c2_users SET level=? WHERE id=?", top + 1, bot.me.id);

			PlayMenu play = invite(bot, 3);
			PacketPrivateGame invite = bot.skipTo(PacketPrivateGame.class);
			assertEquals(PacketPrivateGame.INVITE, invite.action);
			assertEquals(cm.user.swarm_id, invite.userId);
			assertEquals(3, invite.mapId);
			// While the invite is pending the inviter shows a waiting dialog, which must close
			// once the decline arrives.
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			// The decline echoes the inviter's id and the game id from the invite, with map 0.
			bot.send(new PacketPrivateGame(invite.userId, invite.gameId, 0, PacketPrivateGame.DECLINE));
			await("the inviter told", () -> !waiting.isShowing());

			play = invite(bot, 3);
			invite = bot.skipTo(PacketPrivateGame.class);
			// This time the bot accepts, giving its own swarm id and the invite's game and map.
			bot.send(new PacketPrivateGame(bot.me.swarm_id, invite.gameId, invite.mapId, PacketPrivateGame.ACCEPT));
			bot.skipTo(PacketGame.class);
			// After an accepted private invite the play menu opens the multiplayer game screen
			// directly.
			Intent next = OnlinePartner.awaitScreen(play, 10000);
			assertEquals(MultiplayerGameMenu.class.getName(), next.getComponent().getClassName());
			open(next);
			FrameDriver.load(Eggine.getShared());
			// The accepted map 3 becomes Holder's map mode and selects the minigame class at index
			// 3.
			assertEquals(3, Holder.mapMode);
			assertSame(Minigames.games[3], CestosGame.getShared().getClass());
		}
	}
}
