/*
 * Tracks the player's friends, incoming friend requests and ignored user ids, with dialog-driven
 * actions that change them. Friend changes go through the shared CestosManager's Swarm user and
 * refresh the friends list on success. Ignores are kept locally as decimal id strings, saved as a
 * JSON array in the shared preferences after every change and restored by loadIgnores. The int
 * overloads turn ids into strings so lookups match what was stored.
 */
package com.teltedex.cestos2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.teltedex.cestos2.activities.CestosBaseActivity;
import com.teltedex.eggine.Eggine;
import com.google.gson.Gson;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.util.ArrayList;
import java.util.List;

public class FriendListManager {
	public static List<SwarmUser> friends = new ArrayList<SwarmUser>();
	public static List<SwarmUser> incomingRequests = new ArrayList<SwarmUser>();
	public static ArrayList<String> ignores = new ArrayList<String>();  //ids of the users we ignore
	
	/**
	 * Returns true for a pending incoming request as well as a confirmed friend; any exception
	 * while scanning is printed and treated as not found.
	 */
	public  static boolean hasFriend(int swarmId) {
		try {
			
		for (SwarmUser su : friends) {
			if (su.userId == swarmId) return true;
		}
		
		for (SwarmUser su : incomingRequests) {
			if (su.userId == swarmId) return true;
		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	///////////////////  Ignore stuff  ///////////////////////
	
	public static void addIgnore(int ig) {
		addIgnore(""+ig);
	}
	
	/**
	 * The isIgnored check keeps the list free of duplicates, and saving only follows a real
	 * change.
	 */
	public static void addIgnore(String ig){
		if (FriendListManager.isIgnored(ig)) return;
		ignores.add(ig);
		saveIgnores();
	}
	
	public static void removeIgnore(int ig) {
		// Passing a String makes the call below remove by value; with an int, ArrayList.remove
		// would treat the id as an index.
		removeIgnore(""+ig);
	}
		
	public static void removeIgnore(String ig) {
		if (!FriendListManager.isIgnored(ig)) return;
		
		ignores.remove(ig);
		saveIgnores();
	}
	
	public static boolean isIgnored(final int otherOfid) {
		return isIgnored(""+otherOfid);
	}
	
	public static boolean isIgnored(final String otherOfid){
		return ignores.contains(otherOfid);
	}
	
	public static void saveIgnores(){
		Editor e = Eggine.getShared().mPrefs.edit();
		
		Gson gson = new Gson();
		
		// An empty list removes the key, so loadIgnores later reads the "" default and leaves the
		// list empty. For example ids 12 and 40 are saved as ["12","40"].
		if (ignores.size() > 0) {
			String[] ignoreArr = new String[ignores.size()];
			ignores.toArray(ignoreArr);
			
			e.putString("ignores", gson.toJson(ignoreArr)); 
		} else {
			e.remove("ignores");
		}
		e.commit();
	}
	
	public static void loadIgnores(){
		// Clearing first makes a reload replace the in-memory list rather than append to it.
		ignores.clear();
		
		String igString = Eggine.getShared().mPrefs.getString("ignores", "");
		
		if (igString.length() > 0) {
			Gson gson = new Gson();
			String[] igArr = gson.fromJson(igString, String[].class);
			
			for (String s : igArr) {
				ignores.add(s);
			}
		} else {
			return;
		}
		
	}
	
	
	/**
	 * The request is only sent after the player taps Yes; on reported success the friends list is
	 * fetched again with cb and a toast confirms, and on failure nothing is shown. Tapping Nope
	 * just closes the dialog.
	 */
	public static void addFriend(final Context c, final int swarmId, final String name, final CestosBaseActivity.SuccessCallback cb) {
		new AlertDialog.Builder(c).setMessage("Send " + name + " a friend request?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CestosManager.getShared().swarmUser.addFriend(swarmId, new SwarmActiveUser.FriendRequestCB() {
					@Override
					public void requestSuccess(boolean success) {
						if (success){
							CestosManager.getShared().getFriendsList(cb);
							Toast.makeText(c, "Friend Request Sent!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).setNegativeButton("Nope", null).show();
	}
	
	/**
	 * Same flow as addFriend, but the confirmed action calls deleteFriend instead.
	 */
	public static void removeFriend(final Context c, final int swarmId, final String name, final CestosBaseActivity.SuccessCallback cb) {
		new AlertDialog.Builder(c).setMessage("Remove " + name + " from your friends list?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CestosManager.getShared().swarmUser.deleteFriend(swarmId, new SwarmActiveUser.FriendRequestCB() {
					@Override
					public void requestSuccess(boolean success) {
						if (success){
							CestosManager.getShared().getFriendsList(cb);
							Toast.makeText(c, name + " Unfriended!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).setNegativeButton("Nope", null).show();
	}

	/**
	 * Unlike the friend actions this needs no server call: the id is added and saved locally, then
	 * cb runs if one was given.
	 */
	public static void addIgnore(final Context c, final int userID, final String name, final CestosBaseActivity.SuccessCallback cb) {
		new AlertDialog.Builder(c).setMessage("Ignore " + name + "?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FriendListManager.addIgnore("" + userID);
				Toast.makeText(c, name + " Ignored!", Toast.LENGTH_SHORT).show();
				if (cb != null) cb.done();
			}
		}).setNegativeButton("Nope", null).show();
	}
	
	public static void removeIgnore(final Context c, final int swarm_id, final String name, final CestosBaseActivity.SuccessCallback cb) {
		new AlertDialog.Builder(c).setMessage("Stop ignoring " + name + "?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				FriendListManager.removeIgnore(swarm_id);
				Toast.makeText(c, name + " Unignored!", Toast.LENGTH_SHORT).show();
				if (cb != null) cb.done();
			}
		 }).setNegativeButton("Nope", null).show();
	}
	
}
