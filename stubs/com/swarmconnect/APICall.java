/*
 * Stand-in for the Swarm SDK's web call (see Swarm): run() answers the friend calls from this
 * process's memory instead of the SDK's servers.
 */
package com.swarmconnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APICall {
	public interface APICallback {
		void gotAPI(APICall call);
	}

	/** Whom each user lists as friends, and who asked each user to be friends, by user id. */
	static final Map<Integer, List<Integer>> friends = new HashMap<Integer, List<Integer>>();
	static final Map<Integer, List<Integer>> requests = new HashMap<Integer, List<Integer>>();

	public APICallback cb;
	public int statusCode;

	static List<Integer> of(Map<Integer, List<Integer>> map, int id) {
		List<Integer> l = map.get(id);
		if (l == null)
			map.put(id, l = new ArrayList<Integer>());
		return l;
	}

	public void run() {
		int me = Swarm.user == null ? 0 : Swarm.user.userId;
		synchronized (friends) {
			if (this instanceof FriendRequestAPI) {
				Integer other = ((FriendRequestAPI) this).friendId;
				Integer self = me;
				if (((FriendRequestAPI) this).action == FriendRequestAPI.REQUEST_ADD) {
					if (!of(friends, me).contains(other))
						of(friends, me).add(other);
					of(requests, me).remove(other);
					if (!of(friends, other).contains(self) && !of(requests, other).contains(self)) {
						of(requests, other).add(self);
						SwarmNotification n = new SwarmNotification(SwarmNotification.NotificationType.FRIEND, me);
						Swarm.notify(other, n);
					}
				} else {
					of(friends, me).remove(other);
					of(requests, me).remove(other);
					of(friends, other).remove(self);
					of(requests, other).remove(self);
				}
				statusCode = 1;
			} else if (this instanceof GetFriendsAPI) {
				GetFriendsAPI api = (GetFriendsAPI) this;
				api.friends = new ArrayList<SwarmUser>();
				for (int id : of(friends, me))
					api.friends.add(Swarm.userFor(id));
				api.incomingRequests = new ArrayList<SwarmUser>();
				for (int id : of(requests, me))
					api.incomingRequests.add(Swarm.userFor(id));
				statusCode = 1;
			}
		}
		if (cb != null)
			Swarm.post(new Runnable() {
				public void run() {
					cb.gotAPI(APICall.this);
				}
			});
	}
}
