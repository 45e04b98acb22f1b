/*
 * Keeps a process-wide cache of user records and online statuses keyed by swarm id, plus the
 * callbacks waiting on each id. getUser and getUserStatus answer from the cache while an entry is
 * fresh. Otherwise they queue the callback and send a request packet through CestosManager. When a
 * reply arrives, gotUser or gotUserStatus stores it with a new expiry, runs every queued callback
 * for that id and drops the list. All state lives in static SparseArrays; apart from clear,
 * clearStatus and getShared, the methods touching them are synchronized on the class.
 */
package com.teltedex.cestos2;

import android.util.SparseArray;

import com.teltedex.packets.PacketOnlineStatus;
import com.teltedex.packets.PacketPlayerInfo;

import java.util.ArrayList;

public class UserCache {

	private static UserCache shared = null;
	
	/**
	 * Users stay fresh for 300000 ms after each reply; statuses stay fresh for 30000 ms, counted
	 * from when their UserStatus is built.
	 */
	private static final long CACHE_TIMEOUT = 5 * 60 * 1000; // 5 minutes
	private static final long ONLINE_CACHE_TIMEOUT = 30 * 1000; // 30 seconds
	
	private static final SparseArray<CestosUser> cestosUsers = new SparseArray<CestosUser>();
	private static final SparseArray<UserStatus> cestosUserStatus = new SparseArray<UserStatus>();
	/**
	 * Lists are created by addCB and addStatusCB on first use for an id, and removed once the
	 * matching reply handler has run them.
	 */
	private static final SparseArray<ArrayList<GotUserCB>> callbacks = new SparseArray<ArrayList<GotUserCB>>();
	private static final SparseArray<ArrayList<GotStatusCB>> statusCallbacks = new SparseArray<ArrayList<GotStatusCB>>();
	
	public static UserCache getShared() {
		if (shared == null) {
			shared = new UserCache();
		}
		return shared;
	}
	
	private UserCache() { } // singleton!
	
	public static void clearStatus(int swarm_id) { cestosUserStatus.remove(swarm_id); }
	public static void clear() {
		cestosUsers.clear();
		callbacks.clear();
		cestosUserStatus.clear();
		statusCallbacks.clear();
	}
	
	public static class UserStatus {
		int onlineStatus;
		long expiration;
		
		public UserStatus(int status) {
			onlineStatus = status;
			expiration = System.currentTimeMillis() + ONLINE_CACHE_TIMEOUT;
		}
	}
	
	public static abstract class GotUserCB {
		public abstract void gotUser(CestosUser cu);
	}
	
	public static abstract class GotStatusCB {
		public abstract void gotUserStatus(int online);
	}
	
	/**
	 * A missing or expired entry queues cb and sends a request. Each such call sends another
	 * packet even if one is already pending, and the next reply serves every callback queued so
	 * far. A fresh hit calls cb at once, on the caller's thread, inside the class lock.
	 */
	public static synchronized void getUser(int swarm_id, UserCache.GotUserCB cb) {
		CestosUser cu = cestosUsers.get(swarm_id);
		if (cu == null || System.currentTimeMillis() >= cu.cacheExpire) { // not in the cache!
			if (cb != null) UserCache.addCB(swarm_id, cb);
			CestosManager.getShared().sendPacket(new PacketPlayerInfo(swarm_id));
		}
		else if (cb != null) {
			cb.gotUser(cestosUsers.get(swarm_id));
		}
	}
	
	public static synchronized void getUserStatus(int swarm_id, UserCache.GotStatusCB cb) {
		UserStatus status = cestosUserStatus.get(swarm_id);
		if (status == null || System.currentTimeMillis() >= status.expiration) { // not in the cache!
			if (cb != null) UserCache.addStatusCB(swarm_id, cb);
			CestosManager.getShared().sendPacket(new PacketOnlineStatus(swarm_id));
		}
		else if (cb != null) cb.gotUserStatus(status.onlineStatus);
	}
	
	public static synchronized void addStatusCB(int swarm_id, UserCache.GotStatusCB cb) {
		ArrayList<GotStatusCB> cbList = statusCallbacks.get(swarm_id);
		if (cbList == null) {
			cbList = new ArrayList<GotStatusCB>();
			statusCallbacks.put(swarm_id, cbList);
		}
		cbList.add(cb);
	}
	
	public static synchronized void addCB(int swarm_id, UserCache.GotUserCB cb) {
		ArrayList<GotUserCB> cbList = callbacks.get(swarm_id);
		if (cbList == null) {
			cbList = new ArrayList<GotUserCB>();
			callbacks.put(swarm_id, cbList);
		}
		cbList.add(cb);
	}
	
	public static synchronized void gotUser(CestosUser cu) {
		// When the id is already cached, the existing object stays the cached one and is what
		// callbacks receive, with cu's data applied to it through setPlayerData; cu itself is not
		// stored.
		CestosUser oldUser = cestosUsers.get(cu.swarm_id);
		if (oldUser != null) {
			oldUser.setPlayerData(cu);
			oldUser.loadCustomizations(oldUser.customizations);
			cu = oldUser;
		}
		else cestosUsers.put(cu.swarm_id, cu);
		
		// The expiry is reset on every reply, even when no callback was waiting.
		cu.cacheExpire = System.currentTimeMillis() + CACHE_TIMEOUT;
		ArrayList<GotUserCB> cbList = callbacks.get(cu.swarm_id);
		if (cbList != null) {
			for (GotUserCB cb : cbList) {
				cb.gotUser(cu);
			}
			// The list is dropped only after the loop, so each queued callback fires once per
			// reply.
			callbacks.remove(cu.swarm_id); // free!
		}
	}
	
	public static synchronized void gotUserStatus(int swarm_id, int status) {
		// Each status reply replaces the entry, which restarts its 30 second lifetime.
		cestosUserStatus.put(swarm_id, new UserStatus(status));
		ArrayList<GotStatusCB> cbList = statusCallbacks.get(swarm_id);
		if (cbList != null) {
			for (GotStatusCB cb : cbList) {
				cb.gotUserStatus(status);
			}
			statusCallbacks.remove(swarm_id); // free!
		}
	}
}
