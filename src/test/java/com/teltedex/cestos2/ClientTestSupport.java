package com.teltedex.cestos2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.teltedex.cestos2.activities.ConnectingMenu;
import com.teltedex.cestos2.activities.MainMenu;
import com.teltedex.cestos2server.TestServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the client under Robolectric the way Android would, against the game server. */
public class ClientTestSupport {
	/**
	 * One manager is shared by every test, so each launch must reset its connection and sign-in.
	 */
	public static final CestosManager cm = CestosManager.getShared();

	/** Lets the UI thread work until the condition holds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the main looper's queued tasks so that UI work posted by background threads
			// takes effect before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The 15-second deadline covers the whole wait, not each check.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Gives network threads time to progress between checks.
			Thread.sleep(20);
		}
	}

	/** The screen the activity starts next, waited for; the run prints each screen it reaches. */
	public static Intent nextScreen(Activity from) throws InterruptedException {
		// The array lets the lambda store the intent. getNextStartedActivity consumes the intent,
		// so it is kept the moment it appears.
		final Intent[] next = new Intent[1];
		await("a screen after " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		System.out.println("screen: " + next[0].getComponent().getShortClassName());
		return next[0];
	}

	/** Starts the screen an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// Unchecked: if T is not the class the intent names, the caller fails with
		// ClassCastException.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches a fresh install from ConnectingMenu and signs in; returns the main menu it reaches. */
	public static MainMenu launch() throws Exception {
		TestServer.ensureRunning();
		// Drops the previous test's connection and clears swarmUser so ConnectingMenu connects and
		// signs in afresh.
		if (cm.connected())
			cm.disconnect("test restart");
		cm.swarmUser = null;
		System.out.println("screen: .activities.ConnectingMenu");
		ConnectingMenu connecting = Robolectric.buildActivity(ConnectingMenu.class).setup().get();
		Intent next = nextScreen(connecting);
		// Fails here if sign-in led to any other screen, such as the transfer screen.
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		return open(next);
	}
}
