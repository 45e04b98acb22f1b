/*
 * Plays one whole online game between this test JVM and a spawned partner process. It then checks
 * that both sides ended on the same board, that the winner's stored wins and level were updated,
 * and that this side's chat line reached the partner.
 */
package com.teltedex.cestos2.game;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static org.junit.Assert.*;

import com.teltedex.cestos2server.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two installs play online: this JVM and a second one (OnlinePartner), through the game server. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
	@Test
	public void twoPlayersPlayAWholeGameAndChat() throws Exception {
		TestServer.ensureRunning();
		Process partner = OnlinePartner.spawn();
		try {
			String mine = OnlinePartner.play(true, "good luck");
			String theirs = OnlinePartner.result(partner);
			// Each side's result carries the board before "chat=", and only that prefix is
			// compared between the two sides.
			String board = mine.substring(0, mine.indexOf("chat="));
			assertEquals(board, theirs.substring(0, theirs.indexOf("chat=")));
			assertTrue(board, board.matches("map=\\d board=1 st \\S+ \\+10 \\+100; 2 nd \\S+ \\+0 \\+0; "));
			// For a board such as "map=1 board=1 st NAME +10 +100; ...", splitting on spaces gives
			// "map=1", "board=1", "st", NAME, so index 3 is the first-place name.
			String winner = board.split(" ")[3];
			assertEquals(1, ((Number) TestServer.query("SELECT wins FROM c2_users WHERE name=?", winner)).intValue());
			assertEquals(2, ((Number) TestServer.query("SELECT level FROM c2_users WHERE name=?", winner)).intValue());
			assertTrue(theirs, theirs.contains(cm.user.username + ": good luck"));
		} finally {
			// Destroying the process in finally ends the partner even when an assertion above
			// fails.
			partner.destroy();
		}
	}
}
