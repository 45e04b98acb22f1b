/*
 * Lists the users this account ignores, and lets a tap on a row remove that ignore. Each load
 * takes the ids from FriendListManager.ignores and fetches each user from UserCache. Rows are
 * added as each answer arrives on the UI thread, so the display order follows the order of the
 * answers, not the order of the ids. After a removal succeeds, the list loads again.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.UserCache;

import java.util.LinkedList;

public class IgnoreMenu extends CestosBaseActivity {

	private ListView list;
	private IgnoreAdapter adapter;

	/**
	 * Ids in display order; each row maps its position to an id here, then to the user in
	 * ignoredUsers.
	 */
	private LinkedList<Integer> ignoredIds = new LinkedList<Integer>();
	private SparseArray<CestosUser> ignoredUsers = new SparseArray<CestosUser>();
	/** Counts loads, so users arriving for an earlier load are not added. */
	private int loads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ignore);

		((ImageButton)findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SettingsMenu.class));
				finish();
			}
		});

		adapter = new IgnoreAdapter();
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int swarm_id = ignoredIds.get(position);
				final CestosUser cu = ignoredUsers.get(swarm_id);
				// Reloads after a successful removal so the removed row disappears.
				removeIgnore(cu.swarm_id, cu.username, new SuccessCallback() {
					@Override
					public void done() {
						loadIgnores();
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (cm.connected() && cm.user != null) {
			loadIgnores();
		}
	}

	private void loadIgnores() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If load 1 is still waiting when load 2 starts, load 1's answers see load !=
				// loads and are dropped, so the rows are not doubled.
				final int load = ++loads;
				// The rows empty at once and fill again as each user arrives.
				ignoredIds.clear();
				adapter.notifyDataSetChanged();

				for (String s : FriendListManager.ignores) {
					// Ignore entries are stored as strings; an entry that is not a number throws
					// NumberFormatException here.
					UserCache.getUser(Integer.parseInt(s), new UserCache.GotUserCB() {
						@Override
						public void gotUser(final CestosUser cu) {
							// The lists change on the UI thread, where the adapter reads them.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (load != loads) return;
									ignoredIds.add(cu.swarm_id);
									ignoredUsers.put(cu.swarm_id, cu);
							       adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			}
		});
	}

	public class IgnoreAdapter extends ArrayAdapter<String> {
		public IgnoreAdapter() {
			// Row count and contents come from ignoredIds and ignoredUsers, not from this
			// ArrayAdapter's own items.
			super(getApplicationContext(), R.layout.user_row);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(getApplicationContext(), R.layout.user_row, null);
			}
			int swarm_id = ignoredIds.get(position);
			CestosUser cu = ignoredUsers.get(swarm_id);
			((TextView)row.findViewById(R.id.name)).setText(cu.username);
			return row;
		}

		@Override
		public int getCount() {
			return ignoredIds.size();
		}
	}
}
