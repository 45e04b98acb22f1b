/*
 * Robolectric tests of the sign-in screen against the running test server. They cover a fresh
 * launch that reaches the main menu as the Swarm user, moving an earlier account's data onto the
 * new id, recovering with the reconnect button when the server port is closed, and each of the
 * main menu's four buttons opening its screen. Each test first drops the shared CestosManager
 * connection, either directly or through launch.
 */
package com.teltedex.cestos2.activities;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.swarmconnect.Swarm;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2server.TestClient;
import com.teltedex.cestos2server.TestServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectingMenuTest {
	@Test
	public void launchSignsInAndOpensMainMenu() throws Exception {
		MainMenu main = launch();
		assertNotNull(main.findViewById(R.id.play));
		assertNotNull(cm.user);
		// The server's user record must carry the Swarm account's id and name.
		assertEquals(Swarm.user.userId, cm.user.swarm_id);
		assertEquals(Swarm.user.username, cm.user.username);
	}

	@Test
	public void signInWithAnEarlierAccountMovesItToTheNewId() throws Exception {
		// An account is created under an older id and given 777 points. Storing that id under
		// ofUserId is expected to make the screen after ConnectingMenu the transfer screen, which
		// is built here.
		int oldId = TestServer.newSwarmId();
		TestClient.login(oldId, "Veteran").close();
		TestServer.update("UPDATE c2_users SET points=? WHERE ofid=?", 777, oldId);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ofUserId", String.valueOf(oldId)).commit();
		if (cm.connected())
			cm.disconnect("test restart");
		cm.swarmUser = null;
		ConnectingMenu connecting = Robolectric.buildActivity(ConnectingMenu.class).setup().get();
		// setup() runs create, start and resume, so the transfer runs without a pause.
		Robolectric.buildActivity(TransferMenu.class, nextScreen(connecting)).setup(); // never paused: that exits
		await("All Set!", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "All Set!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The points must now belong to the current Swarm id. The old row must be gone and the
		// stored old id cleared.
		assertEquals(777, ((Number) TestServer.query("SELECT points FROM c2_users WHERE ofid=?", Swarm.user.userId)).intValue());
		assertNull(TestServer.query("SELECT id FROM c2_users WHERE ofid=?", oldId));
		assertNull(prefs.getString("ofUserId", null));
	}

	@Test
	public void reconnectAfterTheServerWasUnreachable() throws Exception {
		TestServer.ensureRunning();
		if (cm.connected())
			cm.disconnect("test restart");
		int closedPort;
		// Binding port 0 and closing the socket gives a local port that nothing is expected to
		// listen on, so the first connection fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The override has to be set before the activity is built. It is cleared in finally, so
		// later tests use the real port even if the wait fails.
		System.setProperty("cestos.server.port", String.valueOf(closedPort));
		ConnectingMenu connecting;
		try {
			connecting = Robolectric.buildActivity(ConnectingMenu.class).setup().get();
			View reconnect = connecting.findViewById(R.id.reconnect);
			await("the reconnect button", () -> reconnect.getVisibility() == View.VISIBLE);
			assertFalse(cm.connected());
		} finally {
			System.clearProperty("cestos.server.port");
		}
		// Clicked after the property is cleared, so the retry uses the test server's port.
		connecting.findViewById(R.id.reconnect).performClick();
		Intent next = nextScreen(connecting);
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() throws Exception {
		MainMenu main = launch();
		// The three arrays are parallel: button i must open screens[i], and that screen must
		// contain shownViews[i].
		int[] buttons = {R.id.play, R.id.character, R.id.stats, R.id.social};
		Class<?>[] screens = {PlayMenu.class, CharacterMenu.class, StatsMenu.class, FriendsMenu.class};
		int[] shownViews = {R.id.twos, R.id.showcase_button, R.id.left_side, R.id.list};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent next = nextScreen(main);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			CestosBaseActivity screen = open(next);
			assertNotNull(screens[i].getSimpleName(), screen.findViewById(shownViews[i]));
			assertFalse(screen.isFinishing());
		}
	}
}
