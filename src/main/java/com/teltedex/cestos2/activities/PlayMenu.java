/*
 * Lets the player pick a 2-, 3- or 4-player queue, shows a live player count for each queue, and
 * handles private game invites passed in through the launching intent's extras. Joining sends
 * PacketJoinGameQueue and opens a blocking progress dialog held in alert. The back key in that
 * dialog sends PacketLeaveGameQueue, and the dialog closes only when a leave reply or a PacketGame
 * arrives in handlePacket. A PacketGame stores the seed and players in shared Holder state, then
 * opens PregameMenu, or MultiplayerGameMenu directly for a private game.
 */
package com.teltedex.cestos2.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.UserCache;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGame;
import com.teltedex.packets.PacketJoinGameQueue;
import com.teltedex.packets.PacketLeaveGameQueue;
import com.teltedex.packets.PacketPrivateGame;
import com.teltedex.packets.PacketStatus;

import java.text.NumberFormat;

public class PlayMenu extends CestosBaseActivity {

	/**
	 * Groups thousands in the device locale, so 12345 shows as 12,345 in an English locale.
	 */
	private NumberFormat nf;
	private TextView coinsText;
	private TextView twosCount, threesCount, foursCount;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);

		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		coinsText = (TextView) findViewById(R.id.coins);
		twosCount = (TextView) findViewById(R.id.twos_count);
		threesCount = (TextView) findViewById(R.id.threes_count);
		foursCount = (TextView) findViewById(R.id.fours_count);

		((ImageButton) findViewById(R.id.twos)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				joinQueue(2);
			}
		});

		((ImageButton) findViewById(R.id.threes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				joinQueue(3);
			}
		});

		((ImageButton) findViewById(R.id.fours)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				joinQueue(4);
			}
		});

		setPlayerCounts();
	}

	public void setPlayerCounts(){
		// Posted to the UI thread so that both onCreate and the status branch of handlePacket can
		// call this.
		runOnUiThread(new Runnable(){
			public void run(){
				// gameCounts holds one count per queue size: index 0 for 2 players, 1 for 3 and 2
				// for 4.
				twosCount.setText("Players: " + nf.format(Holder.gameCounts[0]));
				threesCount.setText("Players: " + nf.format(Holder.gameCounts[1]));
				foursCount.setText("Players: " + nf.format(Holder.gameCounts[2]));
			}
		});
	}

	@Override
	public void onPause(){
		// An open dialog means the player is waiting in a queue, so leaving the screen also leaves
		// the queue and drops the dialog.
		if(alert != null){
			cancelQueue();
			runOnUiThread(dismissAlert);
		}

		// A screen opened for a private game is finished rather than kept paused.
		if(Holder.privateGameId != 0){
			finish();
		}

		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Reset first so that a plain launch without extras is not taken for the previous private
		// game.
		Holder.privateGameId = 0;
		Holder.privateMapId = 0;

		if(cm.user != null){
			coinsText.setText("" + nf.format(cm.user.points));

			Intent i = getIntent();
			if(i != null){
				Bundle extras = i.getExtras();
				if(extras != null){
					// getInt yields 0 for a missing key, and 0 means no private game throughout
					// this class.
					Holder.privateGameId = extras.getInt("privateGameId");
					Holder.privateMapId = extras.getInt("privateMapId");
					l("PrivateGameId: " + Holder.privateGameId);

					// A game id equal to our own swarm_id marks us as the host, who invites
					// privateInviteId; any other id is a game we were invited to, so we accept it.
					if(Holder.privateGameId == cm.user.swarm_id){
						int privateInviteId = extras.getInt("privateInviteId");
						l("Private Game ID == My ID, sending invite to: " + privateInviteId);
						cm.sendPacket(new PacketPrivateGame(privateInviteId, Holder.privateMapId));
						Toast.makeText(PlayMenu.this, "Invite Sent!", Toast.LENGTH_SHORT).show();
					}else{
						l("Private Invite for me, sending ACCEPT for game: " + Holder.privateGameId);
						cm.sendPacket(new PacketPrivateGame(cm.user.swarm_id, Holder.privateGameId, Holder.privateMapId, PacketPrivateGame.ACCEPT));
					}

					// Shown to both host and guest, and it stays up until handlePacket sees a
					// leave reply or the game starts.
					runOnUiThread(showPrivateAlert);
				}
			}
		}
	}

	/**
	 * Set by joinQueue so that cancelQueue leaves the same queue that was joined.
	 */
	private int numPlayers = 2;

	/**
	 * Non-null while a waiting dialog is up; joinQueue and onPause test it, and dismissAlert
	 * clears it.
	 */
	private ProgressDialog alert = null;
	public Runnable showPrivateAlert = new Runnable(){
		public void run(){
			if(alert == null){
				alert = ProgressDialog.show(PlayMenu.this, "Waiting for Opponent", "Press back to cancel", true);
				// Not cancelable, so back does not just close the dialog; the key listener sends a
				// leave request instead, and the dialog waits for the reply.
				alert.setCancelable(false);
				alert.setOnKeyListener(new DialogInterface.OnKeyListener(){
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event){
						if(keyCode == KeyEvent.KEYCODE_BACK){
							if(alert != null){
								alert.setMessage("Canceling...");
							}
							cancelQueue();
							return true;
						}
						return false;
					}
				});
			}
		}
	};
	public void cancelQueue(){
		cm.sendPacket(new PacketLeaveGameQueue(numPlayers));
	}

	public Runnable showAlert = new Runnable(){
		public void run(){
			if(alert == null){
				alert = ProgressDialog.show(PlayMenu.this, "Finding partners", "Press back to cancel", true);
				alert.setCancelable(false);
				alert.setOnKeyListener(new DialogInterface.OnKeyListener(){
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event){
						if(keyCode == KeyEvent.KEYCODE_BACK){
							if(alert != null){
								alert.setMessage("Canceling...");
							}
							cancelQueue();
							return true;
						}
						return false;
					}
				});
			}
		}
	};
	public Runnable dismissAlert = new Runnable(){
		public void run(){
			if(alert != null){
				alert.dismiss();
				alert = null;
			}
		}
	};

	@Override
	public boolean handlePacket(Packet packet){
		// The join confirmation changes nothing; the dialog from joinQueue stays up.
		if(packet instanceof PacketJoinGameQueue){
			// queued up
			return true;
		}else if(packet instanceof PacketLeaveGameQueue){
			// The leave is confirmed, and only now does the dialog close.
			runOnUiThread(dismissAlert);
			return true;
		}else if(packet instanceof PacketGame){
			runOnUiThread(dismissAlert);
			
			PacketGame p = (PacketGame) packet;
			// The seed and player list are kept in shared state for the screens started below, and
			// each player is added to UserCache.
			egg.rand.seed = p.seed;
			Holder.playerDatas = p.players;
			
			for(PlayerData data: p.players){
				CestosUser cu = new CestosUser(data);
				UserCache.gotUser(cu);
			}

			// Private games skip PregameMenu, which would otherwise clear the packet queue, so it
			// is cleared here; the map comes from the invite, and instanceId is not set on this
			// path.
			if(Holder.privateGameId > 0){
				synchronized(CestosGame.waitingPackets){
					CestosGame.waitingPackets.clear();
				}
				Holder.mapMode = Holder.privateMapId;
				startActivity(new Intent(getApplicationContext(), MultiplayerGameMenu.class));
				return true;
			}

			Holder.instanceId = p.instanceId;
			startActivity(new Intent(getApplicationContext(), PregameMenu.class));
			return true;
		}else if(packet instanceof PacketStatus){
			// Status updates refresh the counts but, unlike the other packet types, still fall
			// through to super.handlePacket.
			PacketStatus p = (PacketStatus) packet;
			Holder.gameCounts = p.gameCounts;
			setPlayerCounts();
		}

		return super.handlePacket(packet);
	}

	public void joinQueue(int numPlayers){
		// Ignored while a dialog is up, so repeated taps cannot join several queues; clicks run on
		// the UI thread, so showAlert sets alert before this returns.
		if(alert == null){
			this.numPlayers = numPlayers;
			cm.sendPacket(new PacketJoinGameQueue(numPlayers));
			runOnUiThread(showAlert);
		}
	}
}
