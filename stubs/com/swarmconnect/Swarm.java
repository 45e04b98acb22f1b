/*
 * Stand-in for the Swarm social SDK (sign-in, friends, mail, achievements), which cannot be had
 * here. Sign-in gives a guest whose id and name are kept in the app's preferences; friends, mail
 * and unlocked achievements are kept in this process's memory. Callbacks arrive on the UI thread.
 */
package com.swarmconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.swarmconnect.delegates.SwarmNotificationDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Swarm {
	public static SwarmActiveUser user;

	private static Activity activity;
	private static SwarmNotificationDelegate delegate;
	/** Names of the users this process has seen sign in, by id. */
	static final Map<Integer, String> names = new HashMap<Integer, String>();

	/** Signs in as this install's guest, made on first start, and makes it Swarm.user. */
	public static SwarmActiveUser login(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("swarm", Context.MODE_PRIVATE);
		int id = prefs.getInt("userId", 0);
		if (id <= 0) {
			id = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
			prefs.edit().putInt("userId", id).putString("username", "Guest" + id).commit();
		}
		SwarmUser su = new SwarmUser(id, prefs.getString("username", "Guest" + id));
		names.put(su.userId, su.username);
		user = new SwarmActiveUser(su);
		SwarmMessage.countNew();
		return user;
	}

	public static void setActive(Activity a) {
		activity = a;
	}

	public static void setInactive(Activity a) {
		if (activity == a)
			activity = null;
	}

	public static void setNotificationDelegate(SwarmNotificationDelegate d) {
		delegate = d;
	}

	/** The SDK's own screen: here, who is signed in. */
	public static void showDashboard() {
		if (activity != null)
			new AlertDialog.Builder(activity).setTitle("Swarm")
					.setMessage(user == null ? "Not signed in" : "Signed in as " + user.username + " (guest)")
					.setPositiveButton("OK", null).show();
	}

	static SwarmUser userFor(int id) {
		String name = names.get(id);
		return new SwarmUser(id, name == null ? "Player " + id : name);
	}

	/** Hands a notification for the signed-in user to the game, on the UI thread. */
	static void notify(final int toUserId, final SwarmNotification n) {
		if (user != null && user.userId == toUserId && delegate != null)
			post(new Runnable() {
				public void run() {
					delegate.gotNotification(n);
				}
			});
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
