package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.R;
import com.teltedex.eggine.Eggine;
import com.swarmconnect.Swarm;

/**
 * The launcher: signs in through Swarm, connects to the game server and waits for the server's
 * answer to the login, then opens the main menu. When the server cannot be reached it offers to
 * try again.
 */
public class ConnectingMenu extends CestosBaseActivity {
	private TextView text;
	private View spinner;
	private Button reconnect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connecting);
		text = (TextView) findViewById(R.id.text);
		spinner = findViewById(R.id.spinner);
		reconnect = (Button) findViewById(R.id.reconnect);
		reconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connect();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done on every resume, before the Swarm login below uses this activity.
		Swarm.setActive(this);
		connect();
	}

	private void connect() {
		reconnect.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
		text.setText("Connecting...");

		// Swarm login happens once; a retry reuses cm.swarmUser.
		if (cm.swarmUser == null)
			cm.swarmLoggedIn(Swarm.login(this));

		// Already connected with a user: the socket step is skipped and the next screen opens at
		// once.
		if (cm.connected() && cm.user != null) {
			loggedIn();
		} else {
			// The socket is opened off the UI thread; the answers come back through cm.
			new Thread(new Runnable() {
				public void run() {
					cm.connect();
				}
			}).start();
		}
	}

	@Override
	public void onConnected() {
		runOnUiThread(new Runnable() {
			public void run() {
				text.setText("Signing in...");
			}
		});
	}

	@Override
	public void onConnectionLost() {
		// The retry button is the only way on from here; nothing reconnects by itself.
		super.onConnectionLost();
		runOnUiThread(new Runnable() {
			public void run() {
				spinner.setVisibility(View.GONE);
				text.setText("Could not reach the game server.");
				reconnect.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Called by CestosManager once the server has sent this player's own info.
	 */
	public void loggedIn() {
		runOnUiThread(new Runnable() {
			public void run() {
				// A late or repeated call after finish() must not load lists or open the next
				// screen again.
				if (isFinishing())
					return;
				FriendListManager.loadIgnores();
				cm.getFriendsList(null);
				cm.getAchievementsList();

				// A non-empty stored "ofUserId" routes through TransferMenu first; null or "" goes
				// straight to MainMenu.
				String oldOfId = Eggine.getShared().mPrefs.getString("ofUserId", null);
				Class<?> next = oldOfId != null && oldOfId.length() > 0 ? TransferMenu.class : MainMenu.class;
				startActivity(new Intent(getApplicationContext(), next));
				finish();
			}
		});
	}
}
