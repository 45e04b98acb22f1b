/*
 * Shows incoming friend requests followed by friends in one list, and a profile panel for the
 * chosen row. reload copies both lists from FriendListManager on every resume, and FriendsAdapter
 * indexes them as a single sequence. Selecting a row stores its user in su, fetches that user's
 * profile from UserCache, and shows one of two button sets: confirm and deny for a request, or
 * message, unfriend and private game for a friend. Every action button reads su, so each one acts
 * on the most recently selected row. Confirming, denying or unfriending asks for the friend list
 * again and may hide the panel.
 */
package com.teltedex.cestos2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.UserCache;
import com.teltedex.cestos2.views.AvatarView;
import com.teltedex.cestos2.views.LevelCakeView;
import com.teltedex.cestos2.views.ShowcaseView;
import com.teltedex.packets.PacketOnlineStatus;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.util.ArrayList;
import java.util.List;

public class FriendsMenu extends CestosBaseActivity {

	/**
	 * Request rows use confirm and deny, while friend rows use message, unfriend and privateGame;
	 * showConfirmDeny and hideConfirmDeny swap between these two sets.
	 */
	private ImageButton search, chat, message, confirm, deny, unfriend, privateGame;
	private AvatarView avatar;
	private ShowcaseView showcase;
	private LevelCakeView levelCake;
	private TextView username;

	private ListView list;
	private FriendsAdapter adapter;
	/**
	 * Local copies refilled by reload; positions below incomingRequests.size() are requests and
	 * the rest are friends, offset by that size.
	 */
	private List<SwarmUser> friends = new ArrayList<SwarmUser>();
	private List<SwarmUser> incomingRequests = new ArrayList<SwarmUser>();

	/**
	 * The selected row's user, shared by all button handlers; each handler does nothing while it
	 * is null.
	 */
	private SwarmUser su;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);

		search = (ImageButton) findViewById(R.id.search);
		chat = (ImageButton) findViewById(R.id.chat_button);
		message = (ImageButton) findViewById(R.id.user_message);
		confirm = (ImageButton) findViewById(R.id.user_friend_confirm);
		deny = (ImageButton) findViewById(R.id.user_friend_deny);
		unfriend = (ImageButton) findViewById(R.id.user_unfriend);
		privateGame = (ImageButton) findViewById(R.id.private_game);
		username = (TextView) findViewById(R.id.username);
		username.setTypeface(Holder.typeface);
		avatar = (AvatarView) findViewById(R.id.avatar);
		showcase = (ShowcaseView) findViewById(R.id.showcase);
		levelCake = (LevelCakeView) findViewById(R.id.cake);

		adapter = new FriendsAdapter();
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		// Listeners are attached only if the connection and user exist at creation; otherwise rows
		// and buttons stay without handlers for this activity's life, even though onResume still
		// fills the list.
		if (cm.connected() && cm.user != null) {
			//Search
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getApplicationContext(), SearchMenu.class));
					// finish() closes this menu so it is not left underneath the one just opened.
					finish();
				}
			});
			//Chat
			chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getApplicationContext(), ChatMenu.class));
					finish();
				}
			});

			privateGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (su != null) {
						privateGamePopup(su.userId, su.username);
					}
				}
			});
			//Send Message Button
			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (su != null) {
						sendMessagePopup(su.userId, su.username);
					}
				}
			});

			//Remove Friend Button
			unfriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (su != null) {
						// su still names the removed user after removal, so the panel and buttons
						// are hidden.
						removeFriend(su.userId, su.username, new SuccessCallback() {
							@Override
							public void done() {
								hideEverything();
							}
						});
					}
				}
			});

			//Complete Incoming Friend Request
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (su != null) {
						new AlertDialog.Builder(FriendsMenu.this).setMessage("Confirm friend request from "+su.username+"?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The callback runs later, so it names the user kept here, not
								// whichever row is selected by then.
								final SwarmUser friended = su;
								// Confirming a request is done by adding the requesting user as a
								// friend.
								cm.swarmUser.addFriend(su.userId, new SwarmActiveUser.FriendRequestCB() {
									@Override
									public void requestSuccess(boolean success) {
										if (success) {
											// Asks for the friend list again; this activity's own
											// copies change only when reload runs.
											cm.getFriendsList(null);
											Toast.makeText(FriendsMenu.this, friended.username+" Friended!", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).setNegativeButton("Nope", null).show();
					}
				}
			});
			//Deny Incoming Friend Request
			deny.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (su != null) {
						new AlertDialog.Builder(FriendsMenu.this).setMessage("Ignore friend request from "+su.username+"?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final SwarmUser denied = su;
								cm.swarmUser.deleteFriend(su.userId, new SwarmActiveUser.FriendRequestCB() {
									@Override
									public void requestSuccess(boolean success) {
										if (success) {
											// The denied user's row is leaving, so the panel
											// showing that user is hidden first.
											hideEverything();
											cm.getFriendsList(null);
											Toast.makeText(FriendsMenu.this, denied.username+" Denied!", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).setNegativeButton("Nope", null).show();
					}
				}
			});

			// Selection events come from focus moves and click events from touches; both go
			// through rowSelection.
			list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					rowSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					rowSelection(position);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so changes made on other screens appear.
		reload();
	}

	// ~~~ Private Methods ~~~ //

	private void rowSelection(int position) {
		// A position past the end yields null, which clears su and leaves the panel as it was.
		su = (SwarmUser)(adapter.getItem(position));

		if (su != null) {
			// The profile arrives asynchronously, so the views are updated on the UI thread.
			UserCache.getUser(su.userId, new UserCache.GotUserCB() {
				@Override
				public void gotUser(final CestosUser cu) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							username.setVisibility(View.VISIBLE);
							avatar.setVisibility(View.VISIBLE);
							showcase.setVisibility(View.VISIBLE);
							levelCake.setVisibility(View.VISIBLE);
							username.setText("  "+cu.username+"  ");
							avatar.setCustomizations(cu.groupedCustomizations);
							showcase.setShowcase(cu.showcaseSize, cu.collectables);
							levelCake.setLevel(cu.level);
						}
					});
				}
			});

			// With 2 requests and 3 friends, positions 0 and 1 show confirm and deny, and
			// positions 2 to 4 show the friend buttons.
			if (position < incomingRequests.size()) {
				showConfirmDeny();
			} else {
				hideConfirmDeny();
			}
		}
	}

	private void showConfirmDeny() {
		message.setVisibility(View.GONE);
		unfriend.setVisibility(View.GONE);
		confirm.setVisibility(View.VISIBLE);
		deny.setVisibility(View.VISIBLE);
		privateGame.setVisibility(View.GONE);
	}
	private void hideConfirmDeny() {
		confirm.setVisibility(View.GONE);
		deny.setVisibility(View.GONE);
		message.setVisibility(View.VISIBLE);
		unfriend.setVisibility(View.VISIBLE);
		privateGame.setVisibility(View.VISIBLE);
	}
	/**
	 * Posts to the UI thread, so it can be called from network callbacks such as the deny result.
	 */
	public void hideEverything() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				confirm.setVisibility(View.GONE);
				deny.setVisibility(View.GONE);
				message.setVisibility(View.GONE);
				unfriend.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
				username.setVisibility(View.GONE);
				showcase.setVisibility(View.GONE);
				levelCake.setVisibility(View.GONE);
				privateGame.setVisibility(View.GONE);
			}
		});
	}

	public void reload() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (cm.user != null) {
					friends.clear();
					incomingRequests.clear();
					for (SwarmUser s : FriendListManager.incomingRequests) {
						incomingRequests.add(s);
					}
					for (SwarmUser s : FriendListManager.friends) {
						friends.add(s);
					}
					adapter.notifyDataSetChanged();

					// Row 0 is selected only when nothing is selected yet, so a resume keeps the
					// current choice; an empty list hides the whole panel.
					if (list.getCount() > 0) {
						if (su == null) {
							rowSelection(0);
						}
					} else {
						hideEverything();
					}
				}
			}
		});
	}


	// ~~~ FriendsAdapter ~~~
	// Incoming requests are listed first, followed by friends
	private class FriendsAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return friends.size() + incomingRequests.size();
		}

		@Override
		public Object getItem(int pos) {
			// With 2 requests and 3 friends, pos 1 gives incomingRequests.get(1), pos 3 gives
			// friends.get(1), and pos 5 or a negative pos gives null.
			Object o = null;
			if (pos >= 0) {
				if (pos < incomingRequests.size()) {
					o = incomingRequests.get(pos);
				} else if (pos - incomingRequests.size() < friends.size()){
					o = friends.get(pos-incomingRequests.size());
				}
			}
			return o;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A new row is inflated only when there is no recycled view to reuse.
				row = View.inflate(FriendsMenu.this, R.layout.user_mail_row, null);
			}
			SwarmUser su = (SwarmUser)getItem(position);
			if (su != null) {
				// The exc marker is shown only on request rows, and must be reset on friend rows
				// because the view may be reused.
				if (position < incomingRequests.size()) {
					((ImageView)row.findViewById(R.id.exc)).setVisibility(View.VISIBLE);
				} else {
					((ImageView)row.findViewById(R.id.exc)).setVisibility(View.GONE);
				}
				((TextView)row.findViewById(R.id.name)).setText(su.username);

				final View r = row;
				// The status answer can arrive after this row view has been recycled for another
				// position; the tag tells whether the row still shows this user.
				r.setTag(su.userId);
				UserCache.getUserStatus(su.userId, new UserCache.GotStatusCB() {
					@Override
					public void gotUserStatus(final int status) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!Integer.valueOf(su.userId).equals(r.getTag())) return;
								// Only the three statuses set a color; any other status leaves
								// the background the recycled row already had.
								if (status == PacketOnlineStatus.OFFLINE) {
									r.setBackgroundColor(0x55D10200);
								} else if (status == PacketOnlineStatus.AVAILABLE) {
									r.setBackgroundColor(0x771DD62A);
								} else if (status == PacketOnlineStatus.UNAVAILABLE) {
									r.setBackgroundColor(0x550769BB);
								}
							}
						});
					}
				});
			}
			return row;
		}
	}
}
