/*
 * Extends a user with the state and calls of the logged-in account: a new-message count, a guest
 * flag that upgradeGuest clears, and friend operations. Accepting and adding a friend both go
 * through friendRequest with add true, and deleting goes through it with add false. Each operation
 * builds an API call, sets its callback and runs it, then reports the result through the caller's
 * optional callback.
 */
package com.swarmconnect;

import java.util.ArrayList;
import java.util.List;

public class SwarmActiveUser extends SwarmUser {
	/** NEW MESSAGE COUNT **/
	public int numNewMessages = 0;
	
	private boolean guest = true;

	public SwarmActiveUser(SwarmUser user) {
		super(user);
	}

	public boolean isGuestAccount() {
		return guest;
	}

	/** Turns the guest account into a full one. */
	public void upgradeGuest() {
		guest = false;
	}
	
	/*
	 * Friends
	 */
	public static abstract class FriendRequestCB {
		public abstract void requestSuccess(boolean success);
	}
	
	public void acceptFriendRequest(int accept_swarm_id, final FriendRequestCB cb) {
		addFriend(accept_swarm_id, cb);
	}
	
	public void addFriend(int user_id, final FriendRequestCB cb) {
		friendRequest(user_id, true, cb);
	}
	
	public void deleteFriend(int user_id, final FriendRequestCB cb) {
		friendRequest(user_id, false, cb);
	}
	
	protected void friendRequest(int user_id, boolean add, final FriendRequestCB cb) {
		FriendRequestAPI api = new FriendRequestAPI();
		api.action = add ? FriendRequestAPI.REQUEST_ADD : FriendRequestAPI.REQUEST_DELETE;
		api.friendId = user_id;
		api.cb = new APICall.APICallback() {
			public void gotAPI(APICall call_data) {
				FriendRequestAPI result = (FriendRequestAPI)call_data;
				
				// A nonzero status code counts as success; a null callback just drops the result.
				if (cb != null)
					cb.requestSuccess(result.statusCode != 0);
			}
		};
		api.run();
	}

	public static abstract class GotFriendsCB {
		public abstract void gotFriends(List<SwarmUser> userFriends, List<SwarmUser> incomingRequests);
	}
	
	public void getFriends(final GotFriendsCB cb) {
		GetFriendsAPI api = new GetFriendsAPI();
		api.cb = new APICall.APICallback() {
			public void gotAPI(APICall call_data) {
				GetFriendsAPI result = (GetFriendsAPI)call_data;
				
				if (cb != null) {
					// Missing lists are replaced by empty ones so the callback never receives
					// null.
					if (result.friends == null)
						result.friends = new ArrayList<SwarmUser>();
					if (result.incomingRequests == null)
						result.incomingRequests = new ArrayList<SwarmUser>();
					cb.gotFriends(result.friends, result.incomingRequests);
				}
			}
		};
		api.run();
	}
}
