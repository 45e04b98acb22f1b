/*
 * Matches waiting clients into games by requested size. addPlayer appends a client to one of three
 * FIFO queues and then calls matchMake, which takes a full group once that queue holds enough
 * clients, gives it a new id, records each player's swarm_id against that id and builds a
 * GameInstance. notifyGameClosed reverses those counters and map entries when a game ends. Leaving
 * the queue or losing the connection removes the client from the queues and from the base class's
 * player set. A single shared instance is reached through getShared.
 */
package com.teltedex.cestos2server;

import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketJoinGameQueue;
import com.teltedex.packets.PacketLeaveGameQueue;
import com.teltedex.packets.Packets;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class GameQueue extends ServerThread{
	/**
	 * Queues cover game sizes 2 to NUM_QUEUES+1: a size n uses index n-2, so sizes outside 2..4
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static final int NUM_QUEUES = 3;
	private static GameQueue shared = null;
	public static C2Server lobby = C2Server.getShared();
	public int gameCounter = 0;
	private int nextGameId = 0;
	public int gamePlayerCount = 0;
	/**
	 * Running count of players in active games, per size index. Each match adds numPlayers, not 1,
	 * so a 3-player game adds 3 at index 1.
	 */
	public int[] gameSizeCounts = new int[NUM_QUEUES];
	private LinkedList<CestosClient>[] gameQueues = new LinkedList[NUM_QUEUES]; 
	private HashMap<Integer,GameInstance> gameInstances = new HashMap<Integer,GameInstance>();
	/**
	 * Maps a player's swarm_id to the id of the game they are in.
	 */
	public HashMap<Integer,Integer> playersInGames = new HashMap<Integer,Integer>();
	
	private GameQueue(){
		for(int i = 0 ; i < NUM_QUEUES ; i++) gameQueues[i] = new LinkedList<CestosClient>();
	}
	
	public static GameQueue getShared(){
		if(shared == null) shared = new GameQueue();
		return shared;
	}
	
	public void addPlayer(CestosClient client, int numPlayers) {
		// Registers the client with the base handler first so it gets queue packets and keep-alive
		// pings while it waits.
		super.addPlayer(client);
		synchronized(gameQueues){
			gameQueues[numPlayers-2].add(client);
		}
		queuePacket(new PacketJoinGameQueue(),client);
		// Matching runs on every join but only checks the queue the client just joined.
		matchMake(numPlayers);
	}

	public synchronized void matchMake(int numPlayers){
		int queueNum = numPlayers-2;
		synchronized(gameQueues){
			// Example: for numPlayers 3 the queue at index 1 must hold at least 3 clients, and the
			// oldest 3 are taken.
			if(gameQueues[queueNum].size() >= numPlayers){
				boolean safeToProceed = true; 
				CestosClient[] gamePlayers = new CestosClient[numPlayers];
				int i;
				for(i = 0 ; i < numPlayers ; i++){
					gamePlayers[i] = gameQueues[queueNum].removeFirst();
					// Taken players leave this handler's player set before the game is built.
					removePlayer(gamePlayers[i]);
					if(gamePlayers[i] == null) safeToProceed = false; 
				}
				if(safeToProceed){
					// Ids only grow and are not reused, unlike gameCounter, which falls when games
					// close.
					int gameId = nextGameId++;
					for(i = 0 ; i < numPlayers ; i++){
						playersInGames.put(gamePlayers[i].swarm_id, gameId);
					}

					synchronized(gameInstances){
						GameInstance game = new GameInstance(gameId, gamePlayers);
						gameInstances.put(gameId, game);
					}
					gameCounter++;
					gamePlayerCount += numPlayers;
					gameSizeCounts[queueNum] += numPlayers;
				}else {
					// If any slot was null, the rest of the group goes back to the tail of the
					// queue, losing their places, and is registered with this handler again.
					for(i = 0 ; i < numPlayers ; i++){
						if(gamePlayers[i] != null){
							addPlayer(gamePlayers[i]);
							gameQueues[queueNum].add(gamePlayers[i]);
						}
					}
				}
			}
		}
	}

	public void notifyGameClosed(int id, CestosClient[] players) {
		int size = players.length;
		// The game's size picks which per-size count is reduced, mirroring the increments in
		// matchMake.
		int queueNum = size -2;
		gameCounter--;
		gamePlayerCount -= size;
		gameSizeCounts[queueNum] -= size;
		for(int i = 0 ; i < size ; i++){
			playersInGames.remove(players[i].swarm_id);
		}
		synchronized(gameInstances){
			gameInstances.remove(id);
		}
	}
	
	@Override
	public void processMessage(CestosClient client, int type, byte[] data) throws IOException{
		if(type == Packets.LEAVE_GAME_QUEUE){
			PacketLeaveGameQueue p = (PacketLeaveGameQueue)Packet.build(data,type);
			synchronized(gameQueues){
				this.removePlayer(client);
				// The packet's numPlayers selects the queue, and the client is removed from that
				// queue only.
				gameQueues[p.numPlayers-2].remove(client);
			}
			// After leaving, the client is handed back to the lobby.
			lobby.addPlayerFromGameQueue(client);
		}
	}

	@Override
	public void connLost(CestosClient client, Throwable reason) {
		removePlayer(client);
		synchronized(gameQueues) {
			// The size the client queued for is not known here, so every queue is scanned.
			for(int i = 0 ; i < NUM_QUEUES ; i++) {
				gameQueues[i].remove(client);
			}
		}
	}
}
