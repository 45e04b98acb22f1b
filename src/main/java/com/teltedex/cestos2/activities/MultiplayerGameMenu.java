/*
 * Runs a networked minigame round on top of GameMenu, adding an in-game chat box and handling for
 * chat and final-ranking packets. setupPlayers builds the players array from Holder's shared
 * player data and clears Holder.winners. startGame then creates the minigame chosen by
 * Holder.mapMode. Incoming text reaches the chatroom only from a listed, non-ignored player while
 * chat is enabled. A winners packet stores the sorted ranks in Holder.winners, and every other
 * packet goes to GameMenu.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2.views.ChatroomView;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketText;
import com.teltedex.packets.PacketWinner;

public class MultiplayerGameMenu extends GameMenu {
	private ImageButton entry = null;
	private EditText entryLong = null;
	private Button sendButton = null;
	private ChatroomView chatroom = null;

	/**
	 * A copy of Holder.instanceId, taken when the players are set up.
	 */
	private int gameId = 0;
	/**
	 * Set when a winners packet arrives and reset at the start of each game.
	 */
	public boolean gotWinnersPacket = false;

	@Override
	protected void setupPlayers() {
		gameId = Holder.instanceId;

		// Cleared so that ranks from a previous game cannot show until this game's winners packet
		// sets them.
		Holder.winners = null;
		
		// If no player data is held, players keeps whatever value it already had.
		if (Holder.playerDatas != null) {
			players = new CestosUser[Holder.playerDatas.length];
			for (int i = 0; i < Holder.playerDatas.length; i++) {
				players[i] = new CestosUser(Holder.playerDatas[i]);
			}
		}
	}
	
	@Override
	protected void setupViews() {
		entry = (ImageButton) findViewById(R.id.text_entry);
		entryLong = (EditText) findViewById(R.id.text_entry_long);
		sendButton = (Button) findViewById(R.id.send);

		chatroom = (ChatroomView) findViewById(R.id.textBox);

		// With chat disabled the entry button is hidden, so the text field can never be opened.
		if (!Conf.useChat) {
			entry.setVisibility(View.INVISIBLE);
		}

		setScoresText("");
		setTurnsText("");

		entry.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// On press, swaps the small button for the text field and send button; returning
				// false lets the touch pass on to other handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					entry.setVisibility(View.INVISIBLE);
					entryLong.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.VISIBLE);

					entryLong.requestFocusFromTouch();
				}
				return false;
			}
		});
		
		entryLong.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					sendTextMessage();
					handled = true;
				}
				return handled;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendTextMessage();
			}
		});
	}

	/**
	 * Starts a game.
	 */
	@Override
	public void startGame() {
		try {
			gotWinnersPacket = false;

			inGame = true;

			// Load up the game
			game = Minigames.games[Holder.mapMode].newInstance();
			CestosGame.menu = this;
			game.setPlayers(getApplicationContext(), players);
			game.init();

			// With tips on, the chatroom shows the game class's simple name and its description;
			// otherwise it is only refreshed.
			if (Conf.useTips) {
				String mapName = Minigames.games[Holder.mapMode].getSimpleName();
				chatroom.addMessage(mapName, Minigames.gameDescriptions[Holder.mapMode]);
			} else {
				chatroom.updated();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendTextMessage() {
		String msg = entryLong.getText().toString();
		
		if (msg.length() > 0) {
			// The message is shown locally by passing a packet through handlePacket, and a
			// separate packet is sent through cm; empty text sends nothing.
			handlePacket(new PacketText(1, msg));
			cm.sendPacket(new PacketText(msg));
			entryLong.setText("");
			entryLong.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.INVISIBLE);
			entry.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Collapses an open text field back to the entry button, posted to the UI thread so it can be
	 * called from any thread.
	 */
	public void gameTouched() {
		if (entryLong != null &&  entryLong.getVisibility() == View.VISIBLE) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					entry.setVisibility(View.VISIBLE);
					entryLong.setVisibility(View.INVISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void leaveGame() {
		inGame = false;

		// The departure packet is sent before switching to the scoreboard.
		cm.sendPacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, cm.user.id)); // Leaving packet

		startActivity(new Intent(getApplicationContext(), ScoreboardMenu.class));

		finish();
	}
	
	@Override
	public void updateFrame() {
		super.updateFrame();
		
		// The chatroom is refreshed on every frame, after the base frame update.
		chatroom.update();
	}

	@Override
	public boolean handlePacket(Packet packet) {
		// Text and winner packets always count as handled; only other packets take the base
		// class's answer.
		boolean handled = true;

		if (packet instanceof PacketText) {
			PacketText p = (PacketText) packet;

			for (CestosUser player : players) {
				if (player != null) {
					// A message is shown only if its swarm_id matches a player in this game, that
					// id is not ignored and chat is enabled.
					if (player.swarm_id == p.swarm_id && !FriendListManager.isIgnored(p.swarm_id) && Conf.useChat) {
						chatroom.addMessage(player.username, p.message);
					}
				}
			}
		} else if (packet instanceof PacketWinner) {
			gotWinnersPacket = true;
			PacketWinner p = (PacketWinner) packet;
			
			// Ranks are sorted by ScoreboardMenu.sortWinners and kept in Holder for the scoreboard
			// screen.
			Holder.winners = ScoreboardMenu.sortWinners(p.ranks);
		} else {
			handled = super.handlePacket(packet);
		}

		return handled;
	}
}
