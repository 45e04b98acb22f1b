/*
 * Exercises the game server over sockets through TestClient connections. It covers the greeting
 * and catalogue, sign-in and bans, lobby lookups, malformed frames, purchases, matchmaking and
 * turns, turn timeouts, private invites and chat rooms. Each test opens its own clients with ids
 * from newSwarmId and closes them with try-with-resources. Results are checked both in the packets
 * received and in database rows through query, update and awaitQuery. ensureRunning is called once
 * before any test.
 */
package com.teltedex.cestos2server;

import static com.teltedex.cestos2server.TestServer.*;
import static org.junit.Assert.*;

import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.packets.*;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game server, started as a program and spoken to through sockets, with MariaDB behind it. */
public class ServerTest {

	@BeforeClass
	public static void start() throws Exception {
		ensureRunning();
	}

	/**
	 * Two moves per turn: vx goes into the x velocity of the first move and the y velocity of the
	 * second, so tests can check both slots.
	 */
	private static Move[] moves(float vx) {
		return new Move[] {new Move(10, 20, vx, 0), new Move(30, 40, 0, vx)};
	}

	@Test
	public void connectGreetsWithVersionAndCatalogue() throws Exception {
		try (TestClient c = new TestClient()) {
			// A connection is greeted with a version packet carrying 16, then the catalogue, whose
			// two list lengths must equal the row counts of the matching tables.
			assertEquals(16, c.expect(PacketVersion.class).version);
			PacketPurchasableList list = c.expect(PacketPurchasableList.class);
			assertEquals(((Number) query("SELECT COUNT(*) FROM c2_customizations")).intValue(), list.customizations.length);
			assertEquals(((Number) query("SELECT COUNT(*) FROM c2_collectables")).intValue(), list.collectables.length);
			Customization starter = null;
			for (Customization cu : list.customizations)
				if (cu.id == 34)
					starter = cu;
			assertEquals("COLOR", starter.category);
			assertEquals(query("SELECT image FROM c2_customizations WHERE id=34"), starter.imageName);
		}
	}

	@Test
	public void authCreatesRenamesAndRefusesBanned() throws Exception {
		int id = newSwarmId();
		try (TestClient c = TestClient.login(id, "Newcomer")) {
			assertEquals(id, c.me.swarm_id);
			assertEquals("Newcomer", c.me.username);
			// A new player starts with five customizations, of which only id 34 is active.
			assertEquals(5, c.me.customizations.length);
			for (Customization cu : c.me.customizations)
				assertEquals(cu.id == 34, cu.active);
		}
		// Signing in again with the same swarm id renames the existing user instead of adding a
		// row; the stored name has the apostrophe removed.
		try (TestClient c = TestClient.login(id, "O'Renamed")) {
			assertEquals("ORenamed", c.me.username);
			assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM c2_users WHERE ofid=?", id)).longValue());
			// A ban expiring a day later is inserted for this user, so the next sign-in with the
			// same id is refused.
			update("INSERT INTO c2_ban (user_id, expires) VALUES (?, NOW() + INTERVAL 1 DAY)", c.me.id);
		}
		// A plain client is used because login expects player info, whereas a banned sign-in
		// receives a disconnect.
		try (TestClient c = new TestClient()) {
			c.expect(PacketVersion.class);
			c.expect(PacketPurchasableList.class);
			c.send(new PacketAuth(id, "Banned"));
			assertEquals("Banned", c.expect(PacketDisconnect.class).desc);
			assertClosed(c);
		}
	}

	@Test
	public void lobbyAnswersStatusLookupsAndSearch() throws Exception {
		int idA = newSwarmId(), idB = newSwarmId();
		String prefix = "Srch" + idA;
		try (TestClient a = TestClient.login(idA, prefix + "Ann"); TestClient b = TestClient.login(idB, prefix + "Bob")) {
			a.send(new PacketPing());
			PacketStatus st = a.expect(PacketStatus.class);
			assertTrue(st.playerCount >= 0);
			assertEquals(3, st.gameCounts.length);

			a.send(new PacketPlayerInfo(idB));
			PacketPlayerInfo info = a.expect(PacketPlayerInfo.class);
			assertEquals(prefix + "Bob", info.playerData.username);
			assertEquals(b.me.id, info.playerData.id);

			a.send(new PacketOnlineStatus(idB));
			assertEquals(PacketOnlineStatus.AVAILABLE, a.expect(PacketOnlineStatus.class).online);
			// An id from newSwarmId that never signed in reports OFFLINE.
			a.send(new PacketOnlineStatus(newSwarmId()));
			assertEquals(PacketOnlineStatus.OFFLINE, a.expect(PacketOnlineStatus.class).online);

			a.send(new PacketSearch(prefix));
			PacketSearch found = a.expect(PacketSearch.class);
			// The prefix contains idA, so only Ann and Bob match the search.
			assertEquals(2, found.results.length);
			a.send(new PacketSearch("nobody-" + idA));
			// A search with no match gives null results, not an empty array.
			assertNull(a.expect(PacketSearch.class).results);

			// Bob signs in again on a new connection: the old one is dropped, he stays online.
			try (TestClient b2 = TestClient.login(idB, prefix + "Bob")) {
				b.skipTo(PacketDisconnect.class);
				a.send(new PacketOnlineStatus(idB));
				assertEquals(PacketOnlineStatus.AVAILABLE, a.expect(PacketOnlineStatus.class).online);
			}
		}
	}

	/**
	 * Reads until the stream fails: a read timeout means the server kept the socket open, while
	 * any other IOException means it was closed. The timeout catch must come first because
	 * SocketTimeoutException is an IOException.
	 */
	private static void assertClosed(TestClient c) throws IOException {
		try {
			while (true)
				c.next();
		} catch (SocketTimeoutException e) {
			fail("connection still open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void badFramesCloseOnlyTheirConnection() throws Exception {
		// Two connections send bad input; a fresh login afterwards shows the server still serves
		// other players.
		try (TestClient bomb = new TestClient(); TestClient junk = new TestClient()) {
			bomb.conn.sendMessage(new byte[4 << 20]); // a few KB of gzip that expand to 4 MB
			assertClosed(bomb);
			junk.socket.getOutputStream().write(new byte[] {0, 3, 2, 3, 4}); // a frame that is no gzip
			assertClosed(junk);
		}
		try (TestClient c = TestClient.login(newSwarmId(), "After")) {
			assertNotNull(c.me);
		}
	}

	@Test
	public void purchasesActivationCoinsAndReset() throws Exception {
		int id = newSwarmId();
		try (TestClient c = TestClient.login(id, "Buyer"); TestClient other = TestClient.login(newSwarmId(), "Bystander")) {
			int uid = c.me.id;
			String points = "SELECT points FROM c2_users WHERE id=?";
			// Points follow the steps below: 1400, minus 500 for the hat leaves 900, minus 800 for
			// the gem leaves 100, the refused buys leave 100, plus 1000 gives 1100, and the
			// showcase at 1000 leaves 100.
			c.send(new PacketCoins(1400));
			awaitQuery("1400", points, uid);

			PacketPurchase buyHat = new PacketPurchase();
			buyHat.action = PacketPurchase.CUSTOMIZATION;
			buyHat.id = 93; // 500
			c.send(buyHat);
			awaitQuery("900", points, uid);
			// A bought customization starts inactive.
			assertEquals(0, ((Number) query("SELECT active FROM c2_user_customizations WHERE user_id=? AND customization_id=93", uid)).intValue());

			PacketPurchase buyGem = new PacketPurchase();
			buyGem.action = PacketPurchase.COLLECTABLE;
			buyGem.id = 2; // 800
			c.send(buyGem);
			awaitQuery("100", points, uid);
			assertNotNull(query("SELECT id FROM c2_user_collectables WHERE user_id=? AND collectable_id=2", uid));

			PacketPurchase buyCrown = new PacketPurchase();
			buyCrown.action = PacketPurchase.COLLECTABLE;
			buyCrown.id = 3; // 2000: too dear
			c.send(buyCrown);
			c.send(new PacketPurchase(2)); // showcase of 2 for 1000: too dear
			c.send(new PacketCoins(-100)); // coins only ever come in
			// Refusals change nothing that can be awaited, so a fixed 500 ms pause lets the server
			// handle all three before points is checked to still be 100.
			Thread.sleep(500);
			assertEquals("100", String.valueOf(query(points, uid)));
			assertNull(query("SELECT id FROM c2_user_collectables WHERE user_id=? AND collectable_id=3", uid));

			c.send(new PacketCoins(1000));
			awaitQuery("1100", points, uid);
			c.send(new PacketPurchase(2));
			awaitQuery("100", points, uid);
			assertEquals(2, ((Number) query("SELECT showcase FROM c2_users WHERE id=?", uid)).intValue());

			PacketActivate on = new PacketActivate();
			on.action = PacketActivate.ACTIVATE_CUSTOMIZATION;
			on.id = 93;
			c.send(on);
			awaitQuery("1", "SELECT active FROM c2_user_customizations WHERE user_id=? AND customization_id=93", uid);

			// Once the reset is echoed, no user row with this swarm id remains, and the other
			// signed-in client receives nothing.
			c.send(new PacketResetAccount());
			c.expect(PacketResetAccount.class);
			assertNull(query("SELECT id FROM c2_users WHERE ofid=?", id));
			other.expectNothing(700);
		}
	}

	@Test
	public void twoPlayersPlayAGame() throws Exception {
		try (TestClient a = TestClient.login(newSwarmId(), "Ann"); TestClient b = TestClient.login(newSwarmId(), "Bob")) {
			a.send(new PacketJoinGameQueue(2));
			a.expect(PacketJoinGameQueue.class);
			b.send(new PacketJoinGameQueue(2));
			b.expect(PacketJoinGameQueue.class);
			PacketGame ga = a.expect(PacketGame.class), gb = b.expect(PacketGame.class);
			// Both players get the same seed and instance, and seats follow queue order with Ann
			// in seat 0.
			assertEquals(ga.seed, gb.seed);
			assertEquals(ga.instanceId, gb.instanceId);
			assertEquals(a.me.id, ga.players[0].id);
			assertEquals(b.me.id, ga.players[1].id);
			assertEquals(b.me.username, gb.players[1].username);

			a.send(new PacketMoves(1, moves(5)));
			b.send(new PacketMoves(1, moves(-5)));
			// Each player receives the turn's moves indexed by seat: Ann's vx of 5 at [0][0] and
			// Bob's vy of -5 at [1][1].
			for (TestClient c : new TestClient[] {a, b}) {
				PacketMoves m = c.expect(PacketMoves.class);
				assertEquals(1, m.turn);
				assertEquals(5f, m.turnMoves[0][0].vx, 0);
				assertEquals(-5f, m.turnMoves[1][1].vy, 0);
			}

			a.send(new PacketText("gg"));
			PacketText t = b.expect(PacketText.class);
			assertEquals(a.me.swarm_id, t.swarm_id);
			assertEquals("gg", t.message);
			// The sender also receives its own chat line.
			a.expect(PacketText.class);

			// Bob dies: the next turn needs only Ann's moves.
			b.send(new PacketGameEvent(PacketGameEvent.PLAYER_DIED, b.me.id));
			// The pause lets the server handle Bob's death before Ann's turn-2 moves arrive.
			Thread.sleep(300);
			a.send(new PacketMoves(2, moves(1)));
			PacketMoves m2 = b.expect(PacketMoves.class);
			assertEquals(2, m2.turn);
			// The dead player's seat has null moves.
			assertNull(m2.turnMoves[1]);
			a.expect(PacketMoves.class);

			Winner first = new Winner(), second = new Winner();
			first.userId = a.me.id;
			second.userId = b.me.id;
			// Only the second entry's place is set, to 1; the first is left as constructed.
			second.place = 1;
			a.send(new PacketWinner(new Winner[] {first, second}));
			// Each client first gets two player-info packets, then the winner packet: first place
			// earns 10 coins and 100 xp, second place 0 coins.
			for (TestClient c : new TestClient[] {a, b}) {
				c.expect(PacketPlayerInfo.class);
				c.expect(PacketPlayerInfo.class);
				PacketWinner w = c.expect(PacketWinner.class);
				assertEquals(10, w.ranks[0].coins);
				assertEquals(100, w.ranks[0].xp);
				assertEquals(0, w.ranks[1].coins);
			}
			// Ann's row ends with 1 win, 10 points and a rating2 of 1, and Bob's games2 is 1.
			awaitQuery("1", "SELECT wins FROM c2_users WHERE id=?", a.me.id);
			assertEquals(10, ((Number) query("SELECT points FROM c2_users WHERE id=?", a.me.id)).intValue());
			assertEquals(1f, ((Number) query("SELECT rating2 FROM c2_users WHERE id=?", a.me.id)).floatValue(), 0);
			assertEquals(1, ((Number) query("SELECT games2 FROM c2_users WHERE id=?", b.me.id)).intValue());

			// Ann leaves: Bob is told, Ann is back in the lobby.
			a.send(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, a.me.id));
			assertEquals(a.me.id, b.expect(PacketGameEvent.class).data);
			a.send(new PacketPing());
			a.expect(PacketStatus.class);
		}
	}

	/**
	 * Queues both clients for two players, reading each acknowledgment, then reads y's game packet
	 * and returns the instance id from x's.
	 */
	private static int startGame(TestClient x, TestClient y) throws IOException {
		for (TestClient t : new TestClient[] {x, y}) {
			t.send(new PacketJoinGameQueue(2));
			t.expect(PacketJoinGameQueue.class);
		}
		y.expect(PacketGame.class);
		return x.expect(PacketGame.class).instanceId;
	}

	@Test
	public void gameIdsStayUniqueWhileGamesRun() throws Exception {
		try (TestClient a = TestClient.login(newSwarmId(), "G1a"); TestClient b = TestClient.login(newSwarmId(), "G1b");
				TestClient c = TestClient.login(newSwarmId(), "G2a"); TestClient d = TestClient.login(newSwarmId(), "G2b");
				TestClient e = TestClient.login(newSwarmId(), "G3a"); TestClient f = TestClient.login(newSwarmId(), "G3b")) {
			// The first game ends while the second still runs, and the third game's id must differ
			// from the running game's id.
			startGame(a, b);
			int running = startGame(c, d);
			for (TestClient t : new TestClient[] {a, b}) { // the older game closes
				t.send(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, t.me.id));
				// The ping answered with a status shows the leave was handled before the next game
				// starts.
				t.send(new PacketPing());
				t.skipTo(PacketStatus.class);
			}
			assertNotEquals(running, startGame(e, f));
		}
	}

	@Test
	public void turnTimeoutKicksLivePlayersWhoDidNotMove() throws Exception {
		try (TestClient a = TestClient.login(newSwarmId(), "Quick"); TestClient b = TestClient.login(newSwarmId(), "Slow");
				TestClient c = TestClient.login(newSwarmId(), "Gone")) {
			for (TestClient t : new TestClient[] {a, b, c}) {
				t.send(new PacketJoinGameQueue(3));
				t.expect(PacketJoinGameQueue.class);
			}
			for (TestClient t : new TestClient[] {a, b, c})
				t.expect(PacketGame.class);
			// c leaves for the lobby; it stays in the game's players, marked dead.
			c.send(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, c.me.id));
			a.expect(PacketGameEvent.class);
			b.expect(PacketGameEvent.class);
			// Only Quick moves; Gone has left and counts as dead, while Slow sends nothing.
			a.send(new PacketMoves(1, moves(3)));
			Thread.sleep(300);
			// Quick reports that turn 1 timed out. The server disconnects Slow, tells Quick that
			// he left, and releases turn 1 with Slow's seat null, while Gone, already in the
			// lobby, gets nothing.
			a.send(new PacketGameEvent(PacketGameEvent.TURN_TIMEOUT, 1));
			assertEquals("Didn't submit moves!", b.expect(PacketDisconnect.class).desc);
			PacketGameEvent left = a.expect(PacketGameEvent.class);
			assertEquals(PacketGameEvent.PLAYER_LEFT, left.event);
			assertEquals(b.me.id, left.data);
			PacketMoves m = a.expect(PacketMoves.class);
			assertEquals(1, m.turn);
			assertNull(m.turnMoves[1]);
			c.expectNothing(700);
		}
	}

	@Test
	public void privateGameInviteAcceptAndDecline() throws Exception {
		try (TestClient a = TestClient.login(newSwarmId(), "Host"); TestClient b = TestClient.login(newSwarmId(), "Guest");
				TestClient c = TestClient.login(newSwarmId(), "Host2"); TestClient d = TestClient.login(newSwarmId(), "Guest2")) {
			// The invite names the guest by swarm id and carries map 3.
			a.send(new PacketPrivateGame(b.me.swarm_id, 3));
			PacketPrivateGame invite = b.expect(PacketPrivateGame.class);
			assertEquals(PacketPrivateGame.INVITE, invite.action);
			assertEquals(a.me.swarm_id, invite.userId);
			assertEquals(3, invite.mapId);

			// c waits on another invitation while b declines a's: only a is told.
			c.send(new PacketPrivateGame(d.me.swarm_id, 1));
			PacketPrivateGame invite2 = d.expect(PacketPrivateGame.class);
			// The decline echoes the invite's inviter id, game id and map. Host receives the
			// decline and then a leave-queue packet, while Host2 hears nothing.
			b.send(new PacketPrivateGame(invite.userId, invite.gameId, invite.mapId, PacketPrivateGame.DECLINE));
			assertEquals(PacketPrivateGame.DECLINE, a.expect(PacketPrivateGame.class).action);
			a.expect(PacketLeaveGameQueue.class);
			c.expectNothing(700);

			d.send(new PacketPrivateGame(invite2.userId, invite2.gameId, invite2.mapId, PacketPrivateGame.ACCEPT));
			// On acceptance both players get the same seed, with the inviter in seat 0.
			PacketGame gc = c.expect(PacketGame.class), gd = d.expect(PacketGame.class);
			assertEquals(gc.seed, gd.seed);
			assertEquals(c.me.id, gd.players[0].id);
			assertEquals(d.me.id, gd.players[1].id);
		}
	}

	@Test
	public void chatRoomJoinTalkLeave() throws Exception {
		try (TestClient a = TestClient.login(newSwarmId(), "Chatty"); TestClient b = TestClient.login(newSwarmId(), "Listener")) {
			a.send(new PacketJoinChatroom(a.me));
			// Joining first echoes the joiner's own join packet.
			assertEquals(a.me.swarm_id, a.expect(PacketJoinChatroom.class).player.swarm_id);
			a.expect(PacketJoinChatroom.class); // the member list: a alone
			b.send(new PacketJoinChatroom(b.me));
			// Members already in the room are told of each newcomer.
			assertEquals(b.me.swarm_id, a.expect(PacketJoinChatroom.class).player.swarm_id);

			a.send(new PacketText("hello room"));
			// Bob still has his own join echo and member list queued, so skipTo passes over them.
			PacketText t = b.skipTo(PacketText.class);
			assertEquals(a.me.swarm_id, t.swarm_id);
			assertEquals("hello room", t.message);
			// The sender also receives its own room message.
			a.skipTo(PacketText.class);

			a.send(new PacketLeaveChatroom(a.me.swarm_id));
			// Remaining members are told who left.
			assertEquals(a.me.swarm_id, b.expect(PacketLeaveChatroom.class).swarm_id);
			a.send(new PacketPing());
			a.expect(PacketStatus.class);
		}
	}
}
