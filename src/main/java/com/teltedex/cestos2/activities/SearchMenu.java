/*
 * Player search screen. Each edit of the search field sends a PacketSearch with the full text.
 * Replies are shown only if their search string still equals the field's text. Tapping a result
 * fetches that user through UserCache; the gotUser callback then fills in the profile views and
 * sets selectedUser. setupButtons shows the message, friend and ignore buttons, which act on
 * selectedUser, according to FriendListManager's current state for that user.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.UserCache;
import com.teltedex.cestos2.views.AvatarView;
import com.teltedex.cestos2.views.LevelCakeView;
import com.teltedex.cestos2.views.ShowcaseView;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketSearch;

public class SearchMenu extends CestosBaseActivity {
	private EditText entry;
	/**
	 * Set only by gotUser; while it is null, the message, friend and ignore actions do nothing.
	 */
	private CestosUser selectedUser;
    private ShowcaseView showcase;
    private LevelCakeView levelCake;
    private AvatarView avatar;
    private TextView username;

	/**
	 * Latest accepted results; null until the first reply arrives, and getCount treats null as an
	 * empty list.
	 */
	private PacketSearch.SearchResult[] results;
	private ListView list;
	private SearchAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

        username = (TextView) findViewById(R.id.username);
        username.setTypeface(typeface);
        avatar = (AvatarView) findViewById(R.id.avatar);
        showcase = (ShowcaseView) findViewById(R.id.showcase);
        levelCake = (LevelCakeView) findViewById(R.id.cake);

		((ImageButton) findViewById(R.id.friends)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), FriendsMenu.class));
				// Finishing this screen after opening another one keeps it from staying behind on
				// the back stack.
				finish();
			}
		});

		((ImageButton) findViewById(R.id.chat_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), ChatMenu.class));
				finish();
			}
		});

		((ImageButton) findViewById(R.id.user_message)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectedUser != null) {
					sendMessagePopup(selectedUser.swarm_id, selectedUser.username);
				}
			}
		});

		((ImageButton) findViewById(R.id.user_friend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectedUser != null) {
					// The callback re-runs setupButtons, so after the friend or ignore state
					// changes, the button pairs swap to match FriendListManager.
					addFriend(selectedUser.swarm_id, selectedUser.username, new SuccessCallback() {
						public void done() {
							setupButtons();
						}
					});
				}
			}
		});

		((ImageButton) findViewById(R.id.user_unfriend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectedUser != null) {
					removeFriend(selectedUser.swarm_id, selectedUser.username, new SuccessCallback() {
						public void done() {
							setupButtons();
						}
					});
				}
			}
		});

		((ImageButton) findViewById(R.id.user_ignore)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectedUser != null) {
					addIgnore(selectedUser.swarm_id, selectedUser.username, new SuccessCallback() {
						public void done() {
							setupButtons();
						}
					});
				}
			}
		});

		((ImageButton) findViewById(R.id.user_unignore)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectedUser != null) {
					removeIgnore(selectedUser.swarm_id, selectedUser.username, new SuccessCallback() {
						public void done() {
							setupButtons();
						}
					});
				}
			}
		});

		// Called before any user is selected, so the per-user buttons start hidden.
		setupButtons();

		adapter = new SearchAdapter();
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Safe to index because getCount limits positions to results.length. The profile
				// is filled in later, by the gotUser callback.
				PacketSearch.SearchResult result = results[position];
				
				if (result != null) {
					UserCache.getUser(result.swarm_id, gotUser);
				}
			}
		});

		entry = (EditText) findViewById(R.id.search_entry);
		entry.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Fires on every edit, so each keystroke sends one request; older replies are
				// dropped in handlePacket.
				search();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		// swallow the enter key so it doesn't reach the entry field
		entry.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Returning true consumes both the key-down and key-up events for Enter.
					return true;
				}
				
				return false;
			}
		});
	}

	/**
	 * Posted through runOnUiThread so the method can be called from callbacks as well as from the
	 * UI thread. With no user selected, it hides only the friend, ignore and message buttons;
	 * unfriend and unignore keep whatever visibility they already have.
	 */
	public void setupButtons() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (selectedUser == null) {
                        username.setVisibility(View.GONE);
						((ImageButton) findViewById(R.id.user_friend)).setVisibility(View.GONE);
						((ImageButton) findViewById(R.id.user_ignore)).setVisibility(View.GONE);
						((ImageButton) findViewById(R.id.user_message)).setVisibility(View.GONE);
					} else {
                        username.setVisibility(View.VISIBLE);
						((ImageButton) findViewById(R.id.user_message)).setVisibility(View.VISIBLE);
						if (FriendListManager.hasFriend(selectedUser.swarm_id)) {
							((ImageButton) findViewById(R.id.user_friend)).setVisibility(View.GONE);
							((ImageButton) findViewById(R.id.user_unfriend)).setVisibility(View.VISIBLE);
						} else {
							((ImageButton) findViewById(R.id.user_friend)).setVisibility(View.VISIBLE);
							((ImageButton) findViewById(R.id.user_unfriend)).setVisibility(View.GONE);
						}

						if (FriendListManager.isIgnored(selectedUser.swarm_id)) {
							((ImageButton) findViewById(R.id.user_ignore)).setVisibility(View.GONE);
							((ImageButton) findViewById(R.id.user_unignore)).setVisibility(View.VISIBLE);
						} else {
							((ImageButton) findViewById(R.id.user_ignore)).setVisibility(View.VISIBLE);
							((ImageButton) findViewById(R.id.user_unignore)).setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// Any exception while toggling views is printed and the rest of the update is
					// skipped.
					e.printStackTrace();
				}
			}
		});
	}

	public void search() {
		String searchString = entry.getText().toString();
		// Empty text sends nothing, so the previous results stay on screen.
		if (searchString != null && searchString.length() > 0) {
			cm.sendPacket(new PacketSearch(searchString));
		}
	}

	public boolean handlePacket(Packet packet) {
		if (packet instanceof PacketSearch) {
			final PacketSearch p = (PacketSearch) packet;
			// ignore results for a search string that is no longer current
			if (entry.getText().toString().equals(p.search)) {
				runOnUiThread(new Runnable() {
					public void run() {
						results = p.results;
						adapter.notifyDataSetChanged();
					}
				});
			}

			// Reports the packet as handled even when a stale reply is dropped, so it never
			// reaches the base handler.
			return true;
		}

		return super.handlePacket(packet);
	}

	public class SearchAdapter extends ArrayAdapter<CestosUser> {
		public SearchAdapter() {
			super(getApplicationContext(), R.layout.search_row);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(getApplicationContext(), R.layout.search_row, null);
			}

			// Only the name is bound here. A null entry leaves a recycled row's old text in place.
			PacketSearch.SearchResult result = results[position];
			if (result != null) {
				((TextView) row.findViewById(R.id.name)).setText(result.name);
			}

			return row;
		}

		public int getCount() {
			return (results == null) ? 0 : results.length;
		}
	}

	/**
	 * Runs when UserCache delivers a user. The profile views are updated on the UI thread, and
	 * selectedUser is set just before setupButtons so the buttons reflect the new user.
	 */
	public UserCache.GotUserCB gotUser = new UserCache.GotUserCB() {
		public void gotUser(final CestosUser cu) {
			SearchMenu.this.runOnUiThread(new Runnable() {
				public void run() {
                    username.setVisibility(View.VISIBLE);
                    avatar.setVisibility(View.VISIBLE);
                    showcase.setVisibility(View.VISIBLE);
                    levelCake.setVisibility(View.VISIBLE);

                    // Pads the name with two spaces on each side.
                    username.setText("  "+cu.username+"  ");
                    avatar.setCustomizations(cu.groupedCustomizations);
                    showcase.setShowcase(cu.showcaseSize, cu.collectables);
                    levelCake.setLevel(cu.level);

					selectedUser = cu;
					setupButtons();
				}
			});
		}
	};
}
