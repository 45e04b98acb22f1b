/*
 * A one-player version of GameMenu. setupPlayers builds a single-entry array holding the current
 * user, startGame runs a Tutorial game with it, and leaveGame tells the server the player left and
 * then opens the scoreboard.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2.minigames.Tutorial;
import com.teltedex.packets.PacketGameEvent;

public class SoloGameMenu extends GameMenu
{
	protected void setupPlayers()
	{
		this.players = new CestosUser[1];
		this.players[0] = cm.user;
	}
	
	protected void setupViews()
	{
	}
	
	public void startGame()
	{
		try
		{
			// inGame is set before setup, so it stays true even if init throws and the exception
			// is only printed.
			inGame = true;
			
			game = new Tutorial();
			CestosGame.menu = this;
			game.setPlayers(getApplicationContext(), players);
			game.init();
		}
		catch(Exception e)
		{ e.printStackTrace(); }
		
	}
	
	public void leaveGame()
	{
		inGame = false;
		
		// Ask server to leave the game
		PacketGameEvent packet = new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, cm.user.id);
		cm.sendPacket(packet);

		startActivity(new Intent(getApplicationContext(), ScoreboardMenu.class));
		finish();
	}
}
