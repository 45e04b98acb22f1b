/*
 * Shows the matched players and a map spinner before a multiplayer game, and holds back incoming
 * packets until the game screen starts. It reads the player list that PlayMenu stored in Holder,
 * picks Holder.mapMode, and adds every packet it receives to CestosGame.waitingPackets, which it
 * clears on entry. When spinnerDone runs while the screen is active, it opens MultiplayerGameMenu.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2.views.AvatarView;
import com.teltedex.cestos2.views.MapSpinnerView;
import com.teltedex.cestos2.views.TypeFaceTextView;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGameEvent;

public class PregameMenu extends CestosBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The layout is looked up as pregame_ plus the player count, so only counts of 2 to 4 are
		// accepted; anything else returns to the main menu.
		if(Holder.playerDatas == null || Holder.playerDatas.length < 2 || Holder.playerDatas.length > 4){
			// no usable player list, go back to the main menu
			startActivity(new Intent(getApplicationContext(), MainMenu.class));
			finish();
		}else{
			synchronized(CestosGame.waitingPackets){
				CestosGame.waitingPackets.clear();
			}
			
			Resources r = getResources();
			setContentView(r.getIdentifier("com.teltedex.cestos2:layout/pregame_" + Holder.playerDatas.length, null, null));
			((TextView) findViewById(R.id.vs)).setTypeface(typeface);
			// The chosen index is passed to the spinner and is later used by pickedMap to name the
			// map class.
			Holder.mapMode = egg.rand.nextInt(Minigames.games.length - 1);
			((MapSpinnerView) findViewById(R.id.map_icon)).setMode(Holder.mapMode, this);
			
			// The local player always fills slot 0, and the others take slots 1, 2 and 3 in list
			// order: for players [A, me, B], A gets slot 1 and B gets slot 2.
			int counter = 1;
			if(cm.user != null){
				for(PlayerData data: Holder.playerDatas){
					int slotId = 0;
					if(cm.user.id != data.id){
						slotId = counter++;
					}
					
					CestosUser cu = new CestosUser(data);
					TextView name = (TextView) findViewById(r.getIdentifier("com.teltedex.cestos2:id/name_" + slotId, null, null));
					// A slot with no name view in the chosen layout is skipped.
					if(name != null){
						name.setText(cu.username);
						name.setTypeface(typeface);
						TextView level = (TextView) findViewById(r.getIdentifier("com.teltedex.cestos2:id/level_" + slotId, null, null));
						level.setText("Level: " + Integer.toString(cu.level));
						level.setTypeface(typeface);
						((AvatarView) findViewById(r.getIdentifier("com.teltedex.cestos2:id/avatar_" + slotId, null, null))).setCustomizations(cu.groupedCustomizations);
					}
				}
			}
		}
	}
	
	public void pickedMap(){
		String mapName = Minigames.games[Holder.mapMode].getSimpleName();
		((TypeFaceTextView) findViewById(R.id.map_name)).setText(mapName);
		l("Map name: " + mapName);
	}
	
	public void spinnerDone(){
		// The game screen opens only while currentlyActive is true.
		if(currentlyActive){
			startActivity(new Intent(getApplicationContext(), MultiplayerGameMenu.class));
		}
	}
	
	@Override
	public boolean handlePacket(Packet packet){
		synchronized(CestosGame.waitingPackets){
			// Every packet is queued for the game screen and reported as handled, so no packet
			// reaches super.handlePacket here.
			CestosGame.waitingPackets.add(packet);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean intercepted = false;
		
		// Back tells the server that this player left and then closes the screen; other keys
		// return false.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			intercepted = true;
			
			// leave since we pressed back
			cm.sendPacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, cm.user.id));
			
			// kill this activity
			finish();
		}
		
		return intercepted;
	}
}
