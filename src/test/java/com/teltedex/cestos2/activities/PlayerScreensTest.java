/*
 * Robolectric tests of the player's own screens against the test server: buying and wearing a
 * customization, buying a collectable and a bigger showcase, the coins web page, stats with
 * achievements and rankings, and settings with an account reset. Each test checks both the client
 * state on cm.user and the database through TestServer queries. Server writes are polled with
 * awaitQuery. Checks that nothing changed sleep briefly and then query once.
 */
package com.teltedex.cestos2.activities;

import static com.teltedex.cestos2.ClientTestSupport.*;
import static com.teltedex.cestos2server.TestServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.packets.PacketCoins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * Bound to cm.user.id, the server's row id, not the Swarm id.
	 */
	static final String POINTS = "SELECT points FROM c2_users WHERE id=?";

	/** Coins as an achievement gives them: counted here and sent to the server. */
	static void earn(int coins) throws Exception {
		// The local balance is raised as well as the server's, so both agree. The wait ends when
		// the row shows before + coins; for example, 0 before and 600 earned waits for "600".
		int before = cm.user.points;
		cm.user.points += coins;
		cm.sendPacket(new PacketCoins(coins));
		awaitQuery(String.valueOf(before + coins), POINTS, cm.user.id);
	}

	/**
	 * Clicks a cell by position, which is also passed as the id, with no view. Returns the latest
	 * dialog shown, which is the one the click opened if it opened any.
	 */
	static Dialog clickItem(GridView grid, int position) {
		grid.performItemClick(null, position, position);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void customizeBuysWithCoinsAndPutsOn() throws Exception {
		MainMenu main = launch();
		// 600 coins buy the top hat and leave 100, as asserted below. So the hat costs 500, and
		// the 600 Monocle is then out of reach.
		earn(600);
		main.findViewById(R.id.character).performClick();
		CharacterMenu character = open(nextScreen(main));
		character.findViewById(R.id.avatar_button).performClick();
		CustomizeMenu customize = open(nextScreen(character));
		GridView grid = (GridView) customize.findViewById(R.id.grid);

		customize.findViewById(R.id.hats).performClick();
		// Index 1 of the HATS group must be customization 93, the item at grid position 1 once the
		// hats tab is selected.
		Customization topHat = Conf.groupedCustomizations.get("HATS").get(1);
		assertEquals(93, topHat.id);
		// Buying only purchases the item: its row exists with active 0 until it is tapped again.
		clickItem(grid, 1).findViewById(R.id.yes).performClick();
		assertEquals(100, cm.user.points);
		assertTrue(cm.user.isPurchased(topHat));
		awaitQuery("100", POINTS, cm.user.id);
		assertEquals("0", String.valueOf(query("SELECT active FROM c2_user_customizations WHERE user_id=? AND customization_id=93", cm.user.id)));

		clickItem(grid, 1); // owned: put it on
		assertTrue(cm.user.isActive(topHat));
		awaitQuery("1", "SELECT active FROM c2_user_customizations WHERE user_id=? AND customization_id=93", cm.user.id);
		// Wearing 93 must also set customization 92's row inactive.
		awaitQuery("0", "SELECT active FROM c2_user_customizations WHERE user_id=? AND customization_id=92", cm.user.id);

		customize.findViewById(R.id.extras).performClick();
		Dialog tooDear = clickItem(grid, 1); // Monocle, 600
		TextView message = (TextView) tooDear.findViewById(R.id.message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Sorry, this item is 600 coins, but you only have 100 coins...", message.getText().toString());
		// Declining must send nothing. After a short pause the balance is still 100 and
		// customization 96 has no row.
		tooDear.findViewById(R.id.no).performClick();
		Thread.sleep(300);
		assertEquals("100", String.valueOf(query(POINTS, cm.user.id)));
		assertNull(query("SELECT id FROM c2_user_customizations WHERE user_id=? AND customization_id=96", cm.user.id));
	}

	@Test
	public void showcaseBuysACollectableAndABiggerShowcase() throws Exception {
		MainMenu main = launch();
		await("the images", () -> ImageManager.loadedPercent == 1);
		ImageManager.loadedPercent = 0.5f; // as while they come: the character screen shows its progress
		// pause().resume() runs the resume path again. The assertion below still requires exactly
		// one showing ProgressDialog.
		Robolectric.buildActivity(CharacterMenu.class).setup().pause().resume();
		ImageManager.loadedPercent = 1;
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
		// 1300 covers both purchases: the 300 Trophy and the 1000 upgrade leave exactly 0.
		earn(1300);
		main.findViewById(R.id.character).performClick();
		CharacterMenu character = open(nextScreen(main));
		character.findViewById(R.id.showcase_button).performClick();
		ShowcaseMenu showcase = open(nextScreen(character));

		clickItem((GridView) showcase.findViewById(R.id.grid), 0).findViewById(R.id.yes).performClick(); // Trophy, 300
		for (int i = 0; i < 2; i++) { // on, off: true only when it ends up active
			boolean activated = cm.user.toggleCollectable(Conf.collectables[0]);
			assertEquals(cm.user.isActive(Conf.collectables[0]), activated);
		}
		showcase.findViewById(R.id.upgrade).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick(); // size 2, 1000
		assertEquals(0, cm.user.points);
		assertEquals(2, cm.user.showcaseSize);
		awaitQuery("2", "SELECT showcase FROM c2_users WHERE id=?", cm.user.id);
		awaitQuery("0", POINTS, cm.user.id);
		// The purchase must also be stored as a row for collectable 1.
		assertNotNull(query("SELECT id FROM c2_user_collectables WHERE user_id=? AND collectable_id=1", cm.user.id));
	}

	@Test
	public void coinsPageComesFromTheWebHost() throws Exception {
		MainMenu main = launch();
		main.findViewById(R.id.character).performClick();
		CharacterMenu character = open(nextScreen(main));
		character.findViewById(R.id.get_coins).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.paypal).performClick();
		PaypalMenu paypal = open(nextScreen(character));
		// The expected page uses plain http, the cestos.web.host property and the user's Swarm id
		// rather than the row id.
		assertEquals("http://" + System.getProperty("cestos.web.host") + "/c2/paypal/getcoins.php?userId=" + cm.user.swarm_id,
				shadowOf((WebView) paypal.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void statsAchievementsAndRankings() throws Exception {
		MainMenu main = launch();
		main.findViewById(R.id.stats).performClick();
		StatsMenu stats = open(nextScreen(main));
		LinearLayout left = (LinearLayout) stats.findViewById(R.id.left_side);
		// The first row of the left column holds the username, with its label in name and its
		// value in val.
		assertEquals("Username:", ((TextView) left.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(cm.user.username, ((TextView) left.getChildAt(0).findViewById(R.id.val)).getText().toString());

		// The full list of 69 achievements loads asynchronously. Giving FRIEND must then mark it
		// unlocked, which the adapter shows as "Unlocked!".
		await("the achievements list", () -> Achievements.list.size() == 69);
		Achievements.giveAchievement(Achievements.FRIEND);
		await("the achievement unlocked", () -> Achievements.map.get(Achievements.FRIEND).unlocked);
		stats.findViewById(R.id.achievements_button).performClick();
		AchievementsMenu achievements = open(nextScreen(stats));
		ListView list = (ListView) achievements.findViewById(R.id.list);
		assertEquals(69, list.getAdapter().getCount());
		int friend = Achievements.list.indexOf(Achievements.map.get(Achievements.FRIEND));
		assertEquals("Unlocked!", ((TextView) list.getAdapter().getView(friend, null, list).findViewById(R.id.unlock_date)).getText().toString());
		// Any other row serves as a locked sample: index 1 when FRIEND sits at 0, otherwise 0.
		assertEquals("Not Achieved", ((TextView) list.getAdapter().getView(friend == 0 ? 1 : 0, null, list).findViewById(R.id.unlock_date)).getText().toString());

		achievements.findViewById(R.id.rankings_button).performClick();
		RankingsMenu rankings = open(nextScreen(achievements));
		ListView rows = (ListView) rankings.findViewById(R.id.list);
		// Each ranking tab must number its rows 1, 2, 3 and so on, with values that never
		// increase. Percent signs are stripped, so "75%" parses as 75. previous starts at
		// Double.MAX_VALUE, so the first row always passes.
		for (int button : new int[] {R.id.level_button, R.id.skill2p_button, R.id.skill3p_button, R.id.skill4p_button}) {
			rankings.findViewById(button).performClick(); // level: while the screen's own request runs
			await("rankings", () -> rows.getAdapter().getCount() > 0);
			Thread.sleep(300); // any other answer
			shadowOf(Looper.getMainLooper()).idle();
			double previous = Double.MAX_VALUE;
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.rank)).getText().toString());
				double value = Double.parseDouble(((TextView) row.findViewById(R.id.value)).getText().toString().replace("%", ""));
				assertTrue(value <= previous);
				previous = value;
			}
		}
	}

	@Test
	public void settingsKeepCheckboxesAndResetTheAccount() throws Exception {
		launch();
		SettingsMenu settings = Robolectric.buildActivity(SettingsMenu.class).setup().get();
		((CheckBox) settings.findViewById(R.id.chat_checkbox)).setChecked(false);
		Conf.useChat = true; // as after a restart, before the settings are read
		// The second screen must show the unchecked box even though Conf.useChat is true, so the
		// value it shows has to come from the stored setting.
		SettingsMenu again = Robolectric.buildActivity(SettingsMenu.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.chat_checkbox)).isChecked());
		((CheckBox) again.findViewById(R.id.chat_checkbox)).setChecked(true);

		int swarmId = cm.user.swarm_id;
		// A wrong confirmation word must not delete anything: after half a second the user's row
		// is still there.
		again.findViewById(R.id.reset).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) popup.findViewById(R.id.reset_entry)).setText("nope");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Thread.sleep(500);
		assertNotNull(query("SELECT id FROM c2_users WHERE ofid=?", swarmId));

		again.findViewById(R.id.reset).performClick();
		popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) popup.findViewById(R.id.reset_entry)).setText("reset");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// query throws checked exceptions, which a BooleanSupplier cannot, so they are rethrown as
		// AssertionError to fail the test.
		await("the account deleted", () -> {
			try {
				return query("SELECT id FROM c2_users WHERE ofid=?", swarmId) == null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// After the deletion the test also waits until the client is disconnected.
		await("the reset answered", () -> !cm.connected());
	}
}
