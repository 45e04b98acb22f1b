/*
 * Checks that packets keep their fields through three steps: encoding to a payload, the client's
 * Connection framing on in-memory streams, and rebuilding with Packet.build. It also checks that
 * build rejects malformed payloads. roundTrip does the three steps for one packet and asserts that
 * the rebuilt object has the same class. The tests then compare fields for several cases:
 * fixed-size numbers, non-ASCII and null strings, nested object arrays with null rows, and a
 * player list with customizations and collectables. The last test gives build cut-short, mistyped
 * and miscounted payloads and expects an IOException for each.
 */
package com.teltedex.packets;

import static org.junit.Assert.*;

import com.teltedex.cestos2.Connection;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.cestos2server.Move;
import com.teltedex.cestos2server.PlayerData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class PacketRoundTripTest {

	/** Sends the packet through the client's framing and builds it back from the received bytes. */
	static Packet roundTrip(Packet p) throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The writing Connection gets no input stream and the reading one gets no output stream,
		// because each is used in one direction only.
		new Connection(null, wire).sendMessage(p.getPayload());
		byte[] data = new Connection(new ByteArrayInputStream(wire.toByteArray()), null).receiveMessage();
		// The first byte of the received data is passed as the type; & 0xff reads it as 0 to 255,
		// so a type byte of 128 or more does not become negative.
		Packet back = Packet.build(data, data[0] & 0xff);
		// The casts in every test rely on build picking the same subclass as the one sent.
		assertSame(p.getClass(), back.getClass());
		return back;
	}

	@Test
	public void fixedFieldsRoundTrip() throws IOException {
		PacketPrivateGame pg = (PacketPrivateGame) roundTrip(new PacketPrivateGame(5, 7, 3, PacketPrivateGame.ACCEPT));
		assertEquals(5, pg.userId);
		assertEquals(7, pg.gameId);
		assertEquals(3, pg.mapId);
		assertEquals(PacketPrivateGame.ACCEPT, pg.action);

		// The zero in the middle checks that a zero count keeps its place in the array.
		PacketStatus st = (PacketStatus) roundTrip(new PacketStatus(12, new int[] {4, 0, 8}));
		assertEquals(12, st.playerCount);
		assertArrayEquals(new int[] {4, 0, 8}, st.gameCounts);

		PacketPurchase pu = (PacketPurchase) roundTrip(new PacketPurchase(3));
		assertEquals(3, pu.id);
		// A data value of -1 checks that negative numbers keep their sign.
		PacketGameEvent ge = (PacketGameEvent) roundTrip(new PacketGameEvent(2, -1));
		assertEquals(-1, ge.data);
	}

	@Test
	public void stringsKeepNonAsciiAndNull() throws IOException {
		// The text mixes accented Latin letters with a check mark that lies outside Latin-1, so
		// only an encoding that covers all of Unicode brings it back unchanged.
		PacketText t = (PacketText) roundTrip(new PacketText(42, "Grüße, Žluťoučký kůň ✓"));
		assertEquals(42, t.swarm_id);
		assertEquals("Grüße, Žluťoučký kůň ✓", t.message);

		PacketDisconnect d = (PacketDisconnect) roundTrip(new PacketDisconnect(1, null));
		assertEquals(1, d.reason);
		assertNull(d.desc);
	}

	@Test
	public void jsonPayloadsRoundTrip() throws IOException {
		// The third and fourth Move arguments are the vx and vy read back below. The null middle
		// row checks that a missing player's moves stay null rather than becoming an empty array.
		Move[][] turn = {{new Move(1.5f, 2f, -3f, 4.25f)}, null, {new Move(0, 0, 0, 0), new Move(9, 8, 7, 6)}};
		PacketMoves m = (PacketMoves) roundTrip(new PacketMoves(7, turn));
		assertEquals(7, m.turn);
		assertNull(m.playerMoves);
		assertEquals(3, m.turnMoves.length);
		assertNull(m.turnMoves[1]);
		assertEquals(-3f, m.turnMoves[0][0].vx, 0);
		assertEquals(4.25f, m.turnMoves[0][0].vy, 0);
		assertEquals(6f, m.turnMoves[2][1].vy, 0);

		Winner w = new Winner();
		w.place = 1;
		w.userId = 99;
		w.coins = 6;
		PacketWinner pw = (PacketWinner) roundTrip(new PacketWinner(new Winner[] {w}));
		assertEquals(1, pw.ranks[0].place);
		assertEquals(99, pw.ranks[0].userId);
		assertEquals(6, pw.ranks[0].coins);

		PacketSearch s = (PacketSearch) roundTrip(new PacketSearch("ann"));
		assertEquals("ann", s.search);
		assertNull(s.results);
	}

	@Test
	public void binaryPlayerListRoundTrips() throws IOException {
		PlayerData a = new PlayerData();
		a.id = 3;
		a.swarm_id = 1003;
		a.username = "Åsa";
		a.rating = new float[] {0.5f, 0.25f, 1f};
		a.games = new int[] {2, 4, 1};
		a.level = 7;
		// This mtime is far above Integer.MAX_VALUE (2147483647), so it only comes back whole if
		// it travels as a full long.
		a.mtime = 1700000000123L;
		a.addCustomization(new Customization(34, "Cyan", 0, "color_cyan.png", 1, 2, "COLOR"));
		a.customizations[0].active = true;
		a.addCollectable(new Collectable(2, "Gem", 800, "coll_gem.png", 0, 0));
		PlayerData b = new PlayerData();
		b.id = 4;
		// Player b sets only its id and a null username, so the list also carries a nearly empty
		// player, whose customizations must come back null.
		b.username = null;

		// A seed of minus five billion is below the int range, which checks both the sign and the
		// high bits of the long.
		PacketGame g = (PacketGame) roundTrip(new PacketGame(11, -5_000_000_000L, new PlayerData[] {a, b}));
		assertEquals(11, g.instanceId);
		assertEquals(-5_000_000_000L, g.seed);
		assertEquals(2, g.players.length);
		PlayerData ra = g.players[0];
		assertEquals(1003, ra.swarm_id);
		assertEquals("Åsa", ra.username);
		assertArrayEquals(new float[] {0.5f, 0.25f, 1f}, ra.rating, 0);
		assertArrayEquals(new int[] {2, 4, 1}, ra.games);
		assertEquals(7, ra.level);
		assertEquals(1700000000123L, ra.mtime);
		assertEquals("COLOR", ra.customizations[0].category);
		assertEquals("color_cyan.png", ra.customizations[0].imageName);
		assertTrue(ra.customizations[0].active);
		assertEquals(2, ra.customizations[0].offY);
		assertEquals("Gem", ra.collectables[0].name);
		assertNull(g.players[1].username);
		assertNull(g.players[1].customizations);

		// The same customization and collectable objects are reused in a second packet type to
		// check that its arrays survive as well.
		PacketPurchasableList pl = (PacketPurchasableList) roundTrip(new PacketPurchasableList(a.customizations, a.collectables));
		assertEquals(34, pl.customizations[0].id);
		assertEquals(800, pl.collectables[0].price);
	}

	@Test
	public void badInputIsRejected() throws IOException {
		byte[] text = new PacketText(1, "hello").getPayload();
		try {
			// Two bytes cut off the end must fail the build, not give a packet with a shortened
			// message.
			Packet.build(Arrays.copyOf(text, text.length - 2), Packets.TEXT);
			fail("truncated packet accepted");
		} catch (IOException expected) {
		}
		try {
			// Asking build for a type other than the payload's own (AUTH here, type 0 next) must
			// fail too.
			Packet.build(text, Packets.AUTH);
			fail("wrong type accepted");
		} catch (IOException expected) {
		}
		try {
			Packet.build(text, 0);
			fail("type 0 accepted");
		} catch (IOException expected) {
		}
		byte[] game = new PacketGame(1, 1, new PlayerData[0]).getPayload();
		game[game.length - 1] = 100; // claims 100 players in a packet too short for them
		try {
			Packet.build(game, Packets.GAME);
			fail("bad count accepted");
		} catch (IOException expected) {
		}
	}
}
