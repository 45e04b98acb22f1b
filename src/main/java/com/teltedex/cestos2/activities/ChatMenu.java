/*
 * Keeps a map from swarm id to user name, filled by join packets and emptied by leave packets, so
 * that text packets can be shown under a name. The joined flag pairs each join sent in onResume
 * with one leave sent in onPause. Every incoming line goes through addLine, which appends on the
 * UI thread and can therefore be called from any thread. Sending only puts a PacketText on the
 * wire and clears the box; nothing is added to the view locally.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketJoinChatroom;
import com.teltedex.packets.PacketLeaveChatroom;
import com.teltedex.packets.PacketText;

import java.util.HashMap;

/**
 * The lobby chat room: joins it on resume, shows who comes and goes and what they say (lines of
 * ignored players are left out), and leaves it on pause.
 */
public class ChatMenu extends CestosBaseActivity {
	/**
	 * Holds everyone seen joining since this screen last joined. It is cleared on each new join,
	 * so names from before a pause don't survive.
	 */
	private final HashMap<Integer, String> members = new HashMap<Integer, String>();
	private TextView chat;
	private ScrollView scroll;
	private EditText input;
	/**
	 * Set from the moment the join is sent until the leave is sent. It stops a second join when
	 * onResume runs again, and stops a leave being sent when nothing was joined.
	 */
	private boolean joined = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom);

		chat = (TextView) findViewById(R.id.chat);
		scroll = (ScrollView) findViewById(R.id.chat_scroll);
		input = (EditText) findViewById(R.id.input);

		((ImageButton) findViewById(R.id.friends)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), FriendsMenu.class));
				// Finishing keeps this screen off the back stack; onPause still runs and sends the
				// leave.
				finish();
			}
		});
		((ImageButton) findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchMenu.class));
				finish();
			}
		});
		((Button) findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN sends, so one press of Enter (down then up) sends once.
				// Returning true keeps the key from reaching the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					send();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Joins only with a live connection and a known user; otherwise joined stays false and a
		// later onResume tries again. Members and text are reset first, so the view starts fresh
		// for this join.
		if (cm.connected() && cm.user != null && !joined) {
			joined = true;
			members.clear();
			chat.setText("");
			cm.sendPacket(new PacketJoinChatroom(new PlayerData(cm.user)));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaves only if this screen joined, and sends the same swarm_id that the leave handler
		// looks up in members.
		if (joined && cm.user != null) {
			joined = false;
			cm.sendPacket(new PacketLeaveChatroom(cm.user.swarm_id));
		}
	}

	private void send() {
		String msg = input.getText().toString();
		// Empty input sends nothing; input made only of spaces is still sent.
		if (msg.length() > 0) {
			cm.sendPacket(new PacketText(msg));
			input.setText("");
		}
	}

	private void addLine(final String line) {
		runOnUiThread(new Runnable() {
			public void run() {
				chat.append(line + "\n");
				// The scroll is posted so that it runs after the appended text has been laid out;
				// scrolling at once would stop short of the new line.
				scroll.post(new Runnable() {
					public void run() {
						scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});
	}

	@Override
	public boolean handlePacket(Packet packet) {
		if (packet instanceof PacketJoinChatroom) {
			PlayerData pd = ((PacketJoinChatroom) packet).player;
			// A null player, or a swarm id already in members, is ignored, so a repeated join
			// doesn't print a second "joined" line.
			if (pd != null && !members.containsKey(pd.swarm_id)) {
				members.put(pd.swarm_id, pd.username);
				addLine(pd.username + " joined");
			}
			return true;
		} else if (packet instanceof PacketLeaveChatroom) {
			// remove returns null for an id never seen joining, so no "left" line is printed for
			// it.
			String name = members.remove(((PacketLeaveChatroom) packet).swarm_id);
			if (name != null)
				addLine(name + " left");
			return true;
		} else if (packet instanceof PacketText) {
			PacketText p = (PacketText) packet;
			// Server lines skip the ignore list, the chat setting and cleanText, and are shown as
			// sent.
			if (p.swarm_id == ServerConf.SERVER_ID) {
				addLine(p.message);
			} else if (!FriendListManager.isIgnored(p.swarm_id) && Conf.useChat) {
				String name = members.get(p.swarm_id);
				addLine((name == null ? "?" : name) + ": " + CestosManager.cleanText(p.message));
			}
			return true;
		}
		// Any other packet type returns false, leaving it unhandled here.
		return false;
	}
}
