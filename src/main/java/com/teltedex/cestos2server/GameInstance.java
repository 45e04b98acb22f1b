/*
 * Runs one match as its own ServerThread. The constructor clears each player's dead and rematch
 * flags, joins them to the instance and queues the start packet with a random seed and every
 * player's data. Play moves in lockstep turns: clients submit moves for the current turn, and
 * sendMoves sends them all once as many submissions are held as players are alive, so deaths,
 * departures and lost connections lower that threshold. The first winner report settles rewards,
 * ratings and levels; when the last player leaves, the queue that made the game is told once.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.utils.Winner;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGame;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketMoves;
import com.teltedex.packets.PacketPlayerInfo;
import com.teltedex.packets.PacketText;
import com.teltedex.packets.PacketWinner;
import com.teltedex.packets.Packets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Random;

public class GameInstance extends ServerThread {
	public int instanceId = 0;		
	public int numPlayers = 0;
	public boolean isPrivateGame = false;
	
	private Random rand = new Random();
	private int mTurn = 1;
	private int numAlive = 0;
	private boolean parsedWinner = false;
	
	/**
	 * Moves held for the current turn, keyed by client; cleared each time a turn is sent.
	 */
	private HashMap<CestosClient, Move[]> mMoves = new HashMap<CestosClient, Move[]>();
	private CestosClient[] players = null;
	
	/**
	 * Ensures notifyGameClosed runs once, whichever of PLAYER_LEFT or connLost empties the game.
	 */
	private boolean notified = false;
	
	public boolean privateGame = false;

	public GameInstance(int in_id, CestosClient[] incPlayers){
		instanceId = in_id;
		numPlayers = incPlayers.length;
		numAlive = numPlayers;
		players = incPlayers;
		
		PlayerData[] pdatas = new PlayerData[players.length];
		
	    for(int i = 0; i < numPlayers; i++) {
	    	players[i].isDead = false;
	    	players[i].rematch = false;
	        addPlayer(players[i]);
	        pdatas[i] = new PlayerData(players[i]);
	    }
	    
		long seed = rand.nextLong();
		
		PacketGame p = new PacketGame(instanceId, seed, pdatas);
		queuePacket(p);

	}
	
	/**
	 * The moves array follows the order of players, with null for a player who has no entry.
	 */
	private synchronized void sendMoves() {
		if (numAlive > 0) {		
			if (mMoves.size() >= numAlive) {
		    	Move[][] moves = new Move[players.length][];
		     	
		        for(int i = 0; i < players.length; i++) {	        	
		        	moves[i] = mMoves.get(players[i]);
		        }
		        
		        PacketMoves p = new PacketMoves(mTurn, moves);
		 
		        queuePacket(p);
		        synchronized (mMoves) {
			        mMoves.clear();
		        }
		        mTurn++;
		        	      
		        // mTurn is already advanced here, so XP is added for turns 1 through 14 only:
		        // finishing turn 14 leaves mTurn at 15, turn 15 leaves 16.
		        boolean updateXP = (mTurn <= 15 && !privateGame);

		        LinkedHashSet<CestosClient> copy;
		        synchronized (mPlayers) {
		        	copy = (LinkedHashSet<CestosClient>) mPlayers.clone();
		        }
		 
		        for (CestosClient user : copy) {
		        	if (user != null) {
		        		user.turns++;
		        		if (updateXP) {
		        			user.xp++;
		        		}
		        	} 
		        }
		    }			
		}
	}

	protected void processMessage(CestosClient client, int type, byte[] payload) throws IOException {
		if (type == Packets.TEXT) {
			
			PacketText p = (PacketText)(Packet.build(payload, type));
			queuePacket(new PacketText(client.swarm_id, p.message));		
			
		} else if (type == Packets.GAME_EVENT) {
			
			PacketGameEvent p = (PacketGameEvent)(Packet.build(payload, type));
			
			if (p.event == PacketGameEvent.PLAYER_DIED) {
				for (CestosClient cu : players) {
					if (cu != null && cu.id == p.data) {
						if (!cu.isDead) {
							numAlive--;
							cu.isDead = true;
		        	    }
					}
				}
			} else if (p.event == PacketGameEvent.TURN_TIMEOUT) {
				// A timeout for an older turn is ignored; for the current one, every living player
				// who has sent no moves is disconnected.
				if (p.data == mTurn) {
					ArrayList<CestosClient> clientsToKick = new ArrayList<CestosClient>();
					
					for(int i = 0; i < numPlayers; i++) {
					    if(mMoves.get(players[i]) == null && players[i] != null && !players[i].isDead) {
					    	clientsToKick.add(players[i]);					    	
					    }
					}
					
					for (CestosClient c : clientsToKick) {
						c.disconnect("Didn't submit moves!");
					}
				}
			} else if (p.event == PacketGameEvent.PLAYER_LEFT) {
					
				// The player named by p.data is marked dead, while the sender is the one removed
				// and returned to the lobby.
				for (CestosClient cu : players) {
					if (cu != null && cu.id == p.data) {
						if (!cu.isDead) {
							numAlive--;
							cu.isDead = true;
		        	    }
					}
				}

    			removePlayer(client);
    			queuePacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, client.id));
    			C2Server.getShared().addPlayer(client);

		        if (mPlayers.size() == 0 && !notified) {
		        	notified = true;
					if (privateGame) {
						PrivateGameQueue.getShared().notifyGameClosed(instanceId, players);
					} else {
						GameQueue.getShared().notifyGameClosed(instanceId, players);
					}		        	
		        }

			}
			
			// Checked after every event, because a death or departure can lower the threshold
			// enough to complete the turn.
			sendMoves();
					 
		} else if (type == Packets.MOVES) {
			
			PacketMoves p = (PacketMoves)(Packet.build(payload, type));
			
			// Moves for another turn, or from a dead player, are dropped; a repeated submission
			// replaces the earlier one.
			if (p.turn == mTurn) {
				if (!client.isDead) {
					synchronized (mMoves) {
						mMoves.put(client, p.playerMoves);
					}
				}			 
			}

			sendMoves();
		
		} else if (type == Packets.WINNER) {
		
			PacketWinner p = (PacketWinner)(Packet.build(payload, type));
            if (!parsedWinner) {
                parsedWinner = true;
                
    		    Winner[] winners = p.ranks;
    		    int[] xp = null;
    		    int[] coins = null;
    		     
    		    // Rewards are indexed by place, 0 being first, and last place gets 0: in a
    		    // three-player game first earns 140 XP and 14 coins, second 60 and 6.
    		    if (winners.length == 2) {
    		     	xp = new int[2];
    		    	xp[0] = 100;
    		    	
    		    	coins = new int[2];
    		    	coins[0] = 10;
    		    } else if (winners.length == 3) {
       		     	xp = new int[3];
       		     	xp[0] = 140;
       		    	xp[1] = 60;
        		        
       		    	coins = new int[3];
       		    	coins[0] = 14;
       		    	coins[1] = 6;
       		    } else if (winners.length == 4) {
       		     	xp = new int[4];
       		     	xp[0] = 180;
       		     	xp[1] = 120;
       		    	xp[2] = 60;
       		    	
       		    	coins = new int[4];
       		    	coins[0] = 18;
       		    	coins[1] = 12;
       		    	coins[2] = 6;
       		    }
    		     
    		    if (privateGame) {
    		    	for (int i = 0; i < xp.length; i++) {
    		    		xp[i] = 0;
    		    		coins[i] = 0;
    		    	}
    		    }
    		     
    		    int np = players.length;

		     	for (CestosClient cc : players) {
		     	    int rank = 0;
		     	    for (Winner w : winners) {
		     	     	if (w.userId == cc.id) {
		     	         	rank = w.place;
		     	         	w.coins = coins[rank];
		     	         	w.xp = xp[rank];
		     	         	break;
		     	     	}
		     	    }
		     	     
		     	    if (!privateGame) {
    			     	// Stats are kept per game size: slot 0 for two players, 1 for three, 2 for
    			     	// four.
    			     	int o = np - 2;
    			    	cc.xp += xp[rank];
    			    	cc.points += coins[rank];
    			    
    			    	// Rating is a running mean of (np - rank - 1) / (np - 1), which is 1 for
    			    	// first and 0 for last. A player rated 0.5 over 3 four-player games who
    			    	// wins gets (0.5 * 3 + 1) / 4 = 0.625.
    			    	cc.rating[o] = (cc.rating[o] * cc.games[o] + (float) (np - rank - 1) / (np - 1)) / (cc.games[o] + 1);
    			    	cc.games[o]++;
    			    		
    			    	if (rank == 0) {
    			    		cc.wins++;
    			    		cc.streak++;
    			    	} else {
    			    		cc.streak = 0;
    			    	}
    			    	
    			    	if (cc.level < 99) {
    				    	// Levels up when XP reaches level * 100, then XP restarts at 0; level
    				    	// stops rising at 99.
    				    	if (cc.xp >= cc.level * 100) {
    				    		cc.level++;
    				    		cc.xp = 0;
    				    	}
    			    	}
    			     	
    					db.savePlayerStats(cc);
    					db.addCoins(cc.id, coins[rank]);
			     	}
				     		
			     	queuePacket(new PacketPlayerInfo(new PlayerData(cc)));

		     	}
	     	 			     	 
		     	queuePacket(new PacketWinner(winners));
            }
		}
	}
	
	/**
	 * Unlike PLAYER_LEFT, the client is not sent back to the lobby; if players remain, sendMoves
	 * runs so the turn need not wait for them.
	 */
	public void connLost(CestosClient client, Throwable reason) {
		removePlayer(client);
		
		if (client != null && !client.isDead) {
			numAlive--;
			client.isDead = true;
		}
		queuePacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, client.id));

        if (mPlayers.size() == 0 && !notified) {
        	notified = true;
			if (privateGame) {
				PrivateGameQueue.getShared().notifyGameClosed(instanceId, players);
			} else {
				GameQueue.getShared().notifyGameClosed(instanceId, players);
			}		        	
        } else {
			sendMoves();
		}
	}

}
