/*
 * Pairs an inviter with one invitee for a private game. The inviter waits under a game id equal to
 * its own swarm_id. When another client joins with that id, both are removed from this handler and
 * a GameInstance is created. If no inviter is waiting, or the invite is declined, a DECLINE packet
 * is sent and the affected client returns to the lobby.
 */
package com.teltedex.cestos2server;

import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketPrivateGame;
import com.teltedex.packets.Packets;

import java.io.IOException;
import java.util.HashMap;

public class PrivateGameQueue extends ServerThread {
	public static C2Server lobby = C2Server.getShared();
	public int gameCounter = 0;
	
	/**
	 * Pending invites: game id, which is the inviter's swarm_id, mapped to the waiting inviter.
	 */
	private HashMap<Integer,CestosClient> gameQueues = new HashMap<Integer,CestosClient>();
	
	private static PrivateGameQueue shared = null;
	
	private PrivateGameQueue(){
		
	}
	
	public static PrivateGameQueue getShared() {
		if(shared == null) {
			shared = new PrivateGameQueue();
		}
		return shared;
	}
	
	
	
	
	/**
	 * Removing the entry first means a second decline, or a late accept for the same id, finds
	 * nothing.
	 */
	public void gameDeclined(int gameId){
		synchronized(gameQueues) {
			CestosClient inviter = gameQueues.remove(gameId);
			if(inviter != null) {
				queuePacket(new PacketPrivateGame(0,gameId,0,PacketPrivateGame.DECLINE), inviter);
				removePlayer(inviter);
				lobby.addPlayerFromGameQueue(inviter);
			}
		}
	}
	
	
	
	public void addPlayer(CestosClient client, int gameId) {
		
		super.addPlayer(client);
		synchronized(gameQueues){
			// A client joining under its own swarm_id is the inviter and waits. Any other id is an
			// acceptance of that inviter's game.
			if(client.swarm_id == gameId) {
				gameQueues.put(gameId,client);
			}else {
				CestosClient inviter = gameQueues.remove(gameId);
				if(inviter != null) {
					removePlayer(inviter);
					removePlayer(client);
					CestosClient[] gamePlayers = new CestosClient[]{inviter,client};
					// gameCounter doubles as the game id. It rises on creation and falls on close,
					// so ids can repeat after games end.
					GameInstance game = new GameInstance(this.gameCounter, gamePlayers);
					game.privateGame = true;
					gameCounter++;
				}else{
					// No inviter is waiting under this id, so the accepting client is told the
					// game was declined and is sent back to the lobby.
					queuePacket(new PacketPrivateGame(0,gameId,0,PacketPrivateGame.DECLINE), client);
					removePlayer(client);
					lobby.addPlayerFromGameQueue(client);
				}
			}
		}
		
	}
	

	public void notifyGameClosed(int id, CestosClient[] players) {
		gameCounter--;
	}
	
	@Override
	public void processMessage(CestosClient client, int type, byte[] data) throws IOException{
		if(type == Packets.LEAVE_GAME_QUEUE){
			Packet.build(data,type);
			synchronized(gameQueues){
				this.removePlayer(client);
				// The pending entry is keyed by the client's own swarm_id, so only an inviter's
				// wait is cancelled here.
				gameQueues.remove(client.swarm_id);
			}
			lobby.addPlayerFromGameQueue(client);
		}
	}

	@Override
	public void connLost(CestosClient client, Throwable reason) {
		removePlayer(client);
		synchronized(gameQueues) {
			gameQueues.remove(client.swarm_id);
		}
	}
	
}
