package com.teltedex.cestos2.activities;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static com.teltedex.cestos2server.TestServer.newSwarmId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmMessage;
import com.swarmconnect.SwarmUser;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2server.TestClient;
import com.teltedex.packets.PacketJoinChatroom;
import com.teltedex.packets.PacketLeaveChatroom;
import com.teltedex.packets.PacketPing;
import com.teltedex.packets.PacketText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Presses OK on the newest alert, then runs the main looper so the click's posted work is
	 * done.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static int rows(ListView list) {
		return list.getAdapter().getCount();
	}

	/** From the main menu through the friends screen to a search for the other player, selected. */
	static SearchMenu findPlayer(MainMenu main, String name) throws Exception {
		main.findViewById(R.id.social).performClick();
		FriendsMenu friends = open(nextScreen(main));
		friends.findViewById(R.id.search).performClick();
		SearchMenu search = open(nextScreen(friends));
		((EditText) search.findViewById(R.id.search_entry)).setText(name);
		ListView list = (ListView) search.findViewById(R.id.list);
		// The search runs from the text change, with no button press.
		await("search results", () -> rows(list) == 1);
		assertEquals(name, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
		list.performItemClick(null, 0, 0);
		TextView username = (TextView) search.findViewById(R.id.username);
		// Trimmed because the label may carry surrounding spaces.
		await("the player's info", () -> username.getText().toString().trim().equals(name));
		return search;
	}

	/** From a screen's mail tab to the mail screen, with its one thread opened. */
	static MailMenu openTheThread(CestosBaseActivity from) throws Exception {
		from.findViewById(R.id.mail).performClick();
		MailMenu mail = open(nextScreen(from));
		ListView threads = (ListView) mail.findViewById(R.id.threads);
		// Expects exactly one thread, so the test must have one conversation only.
		await("the thread", () -> rows(threads) == 1);
		threads.performItemClick(null, 0, 0);
		return mail;
	}

	@Test
	public void addAFriendSeeThemAndUnfriend() throws Exception {
		MainMenu main = launch();
		// A fresh name each run keeps the search to one row on a reused database.
		String name = "Pal" + newSwarmId();
		// try-with-resources signs the other player out even when the test fails.
		try (TestClient pal = TestClient.login(newSwarmId(), name)) {
			SearchMenu search = findPlayer(main, name);
			search.findViewById(R.id.user_friend).performClick();
			confirm();
			await("the friend added", () -> search.findViewById(R.id.user_unfriend).getVisibility() == View.VISIBLE);

			search.findViewById(R.id.friends).performClick();
			FriendsMenu friends = open(nextScreen(search));
			ListView list = (ListView) friends.findViewById(R.id.list);
			await("the friends list", () -> rows(list) == 1);
			TextView username = (TextView) friends.findViewById(R.id.username);
			await("the friend's info", () -> username.getText().toString().trim().equals(name));
			View row = list.getAdapter().getView(0, null, list);
			// The online color is awaited because presence can arrive after the row is first
			// drawn.
			await("the friend shown online", () -> row.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) row.getBackground()).getColor() == 0x771DD62A);

			friends.findViewById(R.id.user_unfriend).performClick();
			confirm();
			await("the friend removed", () -> rows(list) == 0);
			// The client's own friend set must be emptied as well as the list shown.
			assertTrue(FriendListManager.friends.isEmpty());
		}
	}

	@Test
	public void searchFindsByPrefixAndEmptySearchesShowNothing() throws Exception {
		MainMenu main = launch();
		String prefix = "Find" + newSwarmId();
		try (TestClient p = TestClient.login(newSwarmId(), prefix + "Someone")) {
			main.findViewById(R.id.social).performClick();
			FriendsMenu friends = open(nextScreen(main));
			friends.findViewById(R.id.search).performClick();
			SearchMenu search = open(nextScreen(friends));
			ListView list = (ListView) search.findViewById(R.id.list);
			EditText entry = (EditText) search.findViewById(R.id.search_entry);
			// Nothing is listed before anything is typed.
			assertEquals(0, rows(list));
			entry.setText(prefix);
			await("search results", () -> rows(list) == 1);
			// The prefix sits after "Nobody", so no name starts with this text. This shows that
			// matching is by prefix.
			entry.setText("Nobody" + prefix);
			await("no results", () -> rows(list) == 0);
		}
	}

	@Test
	public void sendAMessageReadTheThreadAndReply() throws Exception {
		MainMenu main = launch();
		String name = "Penpal" + newSwarmId();
		try (TestClient pal = TestClient.login(newSwarmId(), name)) {
			SearchMenu search = findPlayer(main, name);
			assertEquals(View.VISIBLE, search.findViewById(R.id.user_message).getVisibility());
			search.findViewById(R.id.user_message).performClick();
			Dialog popup = ShadowDialog.getLatestDialog();
			((EditText) popup.findViewById(R.id.message)).setText("hello there");
			popup.findViewById(R.id.send).performClick();

			MailMenu mail = openTheThread(search);
			ListView messages = (ListView) mail.findViewById(R.id.messages);
			await("the message", () -> rows(messages) == 1);
			assertEquals("hello there", ((TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.message)).getText().toString());

			((EditText) mail.findViewById(R.id.message_input)).setText("and again");
			mail.findViewById(R.id.send).performClick();
			await("the reply", () -> rows(messages) == 2);
			assertEquals("and again", ((TextView) messages.getAdapter().getView(1, null, messages).findViewById(R.id.message)).getText().toString());

			SwarmActiveUser me = Swarm.user;
			Swarm.user = null; // signed out: the reply cannot go, and stays typed
			EditText input = (EditText) mail.findViewById(R.id.message_input);
			input.setText("not sent");
			mail.findViewById(R.id.send).performClick();
			await("the reply kept", () -> input.getText().toString().equals("not sent"));
			// Restores the signed-in user for the tests that follow.
			Swarm.user = me;
		}
	}

	@Test
	public void unreadMailShowsOnTheMailIconUntilRead() throws Exception {
		launch();
		SwarmActiveUser me = Swarm.user;
		// Swaps the Swarm user so the two messages come from another player.
		Swarm.user = new SwarmActiveUser(new SwarmUser(newSwarmId(), "Sender")); // another player writes
		SwarmMessage.sendMessage(me.userId, "one", null);
		SwarmMessage.sendMessage(me.userId, "two", null);
		// The second launch reloads the mail state, as a new start would.
		MainMenu main = launch(); // signs in again, as at the next start
		main.findViewById(R.id.social).performClick();
		FriendsMenu friends = open(nextScreen(main));
		ImageView icon = (ImageView) friends.findViewById(R.id.mail);
		// Unread mail shows the full mail icon.
		assertEquals(R.drawable.mail, shadowOf(icon.getDrawable()).getCreatedFromResId());

		MailMenu mail = openTheThread(friends);
		ImageView read = (ImageView) mail.findViewById(R.id.mail);
		// Reading the thread switches the icon to mail_none.
		await("the icon cleared", () -> shadowOf(read.getDrawable()).getCreatedFromResId() == R.drawable.mail_none);
	}

	@Test
	public void ignoredPlayersAreListedAndTheirChatHidden() throws Exception {
		MainMenu main = launch();
		String name = "Noisy" + newSwarmId();
		try (TestClient noisy = TestClient.login(newSwarmId(), name)) {
			SearchMenu search = findPlayer(main, name);
			search.findViewById(R.id.user_ignore).performClick();
			confirm();
			assertTrue(FriendListManager.isIgnored(noisy.me.swarm_id));
			FriendListManager.loadIgnores(); // as at the next start
			// The ignore must survive a reload, so it is stored, not only held in memory.
			assertTrue(FriendListManager.isIgnored(noisy.me.swarm_id));

			search.findViewById(R.id.chat_button).performClick();
			org.robolectric.android.controller.ActivityController<ChatMenu> controller =
					org.robolectric.Robolectric.buildActivity(ChatMenu.class, nextScreen(search)).setup();
			ChatMenu chat = controller.get();
			TextView lines = (TextView) chat.findViewById(R.id.chat);
			noisy.send(new PacketJoinChatroom(noisy.me));
			// Waits for the join, so the player is in the room before they speak.
			await("the player joining", () -> lines.getText().toString().contains(name + " joined"));
			noisy.send(new PacketText("first"));
			((EditText) chat.findViewById(R.id.input)).setText("marker");
			chat.findViewById(R.id.send).performClick();
			// Waits for our own later line, so "first", sent earlier, has had its chance to show.
			await("own line", () -> lines.getText().toString().contains(": marker"));
			assertFalse(lines.getText().toString().contains("first"));

			controller.pause(); // leaves the chat room for the ignore list
			IgnoreMenu ignore = org.robolectric.Robolectric.buildActivity(IgnoreMenu.class).setup().get();
			ListView list = (ListView) ignore.findViewById(R.id.list);
			await("the ignored player", () -> rows(list) == 1);
			assertEquals(name, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
			list.performItemClick(null, 0, 0);
			confirm();
			await("unignored", () -> rows(list) == 0);
			// A fresh chat screen lists the player again, and their lines now show.
			ChatMenu again = org.robolectric.Robolectric.buildActivity(ChatMenu.class).setup().get();
			TextView shown = (TextView) again.findViewById(R.id.chat);
			await("the player listed", () -> shown.getText().toString().contains(name + " joined"));
			noisy.send(new PacketText("second"));
			await("the player's line", () -> shown.getText().toString().contains(name + ": second"));
		}
	}

	@Test
	public void twoPlayersTalkInTheChatRoomAndLeave() throws Exception {
		MainMenu main = launch();
		String name = "Talker" + newSwarmId();
		try (TestClient other = TestClient.login(newSwarmId(), name)) {
			other.send(new PacketJoinChatroom(other.me));
			main.findViewById(R.id.social).performClick();
			FriendsMenu friends = open(nextScreen(main));
			friends.findViewById(R.id.chat_button).performClick();
			org.robolectric.android.controller.ActivityController<ChatMenu> controller =
					org.robolectric.Robolectric.buildActivity(ChatMenu.class, nextScreen(friends)).setup();
			ChatMenu chat = controller.get();
			TextView lines = (TextView) chat.findViewById(R.id.chat);
			await("the other player listed", () -> lines.getText().toString().contains(name + " joined"));

			((EditText) chat.findViewById(R.id.input)).setText("hi all");
			chat.findViewById(R.id.send).performClick();
			// The other client must receive our text tagged with our Swarm id.
			PacketText heard = other.skipTo(PacketText.class);
			assertEquals(cm.user.swarm_id, heard.swarm_id);
			assertEquals("hi all", heard.message);
			other.send(new PacketText("hello back"));
			await("the other's line", () -> lines.getText().toString().contains(name + ": hello back"));

			controller.pause();
			// Pausing the chat screen sends a leave carrying our Swarm id.
			assertEquals(cm.user.swarm_id, other.skipTo(PacketLeaveChatroom.class).swarm_id);
			// Cleared so that the wait below sees a fresh status, not one left from earlier.
			Holder.gameCounts = null;
			cm.sendPacket(new PacketPing()); // the lobby answers a ping with its status
			await("the lobby's status", () -> Holder.gameCounts != null);
		}
	}
}
