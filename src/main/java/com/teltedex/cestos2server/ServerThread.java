/*
 * Base handler for a group of connected clients. It keeps a client set and a swarm_id lookup,
 * registers clients with the shared ServerUserManager, and sends payloads to one client or to
 * every member. handleMessage reads the first byte as the packet type and answers disconnect,
 * ping, coins, player info, online status and private game packets itself; other types go to the
 * subclass's processMessage. A client moves between handlers by removePlayer on the old one and
 * addPlayer on the new one, which also sets client.handler. Each instance pings its clients every
 * 30 seconds on a shared timer.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.utils.ServerUserManager;
import com.teltedex.connection.ConnectionHandler;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketCoins;
import com.teltedex.packets.PacketDisconnect;
import com.teltedex.packets.PacketOnlineStatus;
import com.teltedex.packets.PacketPing;
import com.teltedex.packets.PacketPlayerInfo;
import com.teltedex.packets.PacketPrivateGame;
import com.teltedex.packets.PacketStatus;
import com.teltedex.packets.Packets;
import com.teltedex.packets.Payload;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ServerThread implements ConnectionHandler {
	protected static final ServerUserManager um = ServerUserManager.getShared();
	/**
	 * One timer thread is shared by every instance, and each constructor adds its own repeating
	 * task to it.
	 */
	protected static final Timer keepAlive = new Timer();
	protected static final DB db = new DB();
	
	protected static boolean debug = false;
	protected static boolean logChat = false;
	protected static boolean log = true;

	/**
	 * Built once and reused for every ping.
	 */
	private static final byte[] pingPayload = (new PacketPing()).getPayload();
	
	protected void queuePacket(Payload p){
		queuePacket(p, null);
	}

	protected void queuePacket(Payload p, CestosClient to){
		sendMessage(new Message(to, p.getPayload()));
	}
	
	/**
	 * Clients in insertion order. It is also the lock that guards mPlayerMap and updates to the
	 * user manager.
	 */
	protected final LinkedHashSet<CestosClient> mPlayers = new LinkedHashSet<CestosClient>();

	protected final HashMap<Integer,CestosClient> mPlayerMap = new HashMap<Integer,CestosClient>();

	public void addPlayer(CestosClient client){
    	// Clients without sc are ignored, so they never receive this handler's packets.
    	if(client != null && client.sc != null){
	    	// The online-status and invite checks in handleMessage read this field to tell which
	    	// handler a client is in.
	    	client.handler = this;
		    synchronized(mPlayers){
			    mPlayers.add(client);
			    addToUserManager(client);
			}
		}
    }
	
	public void addToUserManager(CestosClient client) {
		// Only positive swarm ids are indexed, so the default -1 is skipped.
		if(client.swarm_id > 0){
		    mPlayerMap.put(client.swarm_id,client);
		    ServerUserManager.add(client);
		}
	}

	public void removePlayer(CestosClient client){
		if(client != null){
			synchronized(mPlayers){
				mPlayers.remove(client);
				mPlayerMap.remove(client.swarm_id);
				ServerUserManager.remove(client);
			}
		}
    }
	
	private void sendMessage(Message m) {
		if(m != null) {
			// A broadcast loops over a clone taken under the lock, so sends run without holding it
			// and a concurrent add or remove cannot disturb the loop.
			if(m.to == null) {
				LinkedHashSet<CestosClient> copy;
				synchronized(mPlayers){
					copy = (LinkedHashSet<CestosClient>)mPlayers.clone();
				}
				for(CestosClient client : copy){
					if(client != null) client.sendPacket(m.msg);
				}
			}else {
				m.to.sendPacket(m.msg);
			}
		}
	}
	
	/**
	 * Indexes the client again under its swarm_id once the new data has been applied.
	 */
	protected void setData(CestosClient client, PlayerData pData){
    	if(pData != null){
    		client.setPlayerData(pData);
    		synchronized(mPlayers) {
    			mPlayerMap.put(client.swarm_id, client);
    		}
    	}
    }
	
	public void handleMessage(CestosClient client, byte[] data) throws IOException{
		if(data == null){
			throw new IOException("Null Message");
		}
		try {
			// Masking reads the type as 0..255 rather than as a signed byte.
			int type = data[0] & 0xFF;
			if(type == Packets.DISCONNECT){
				PacketDisconnect pd = (PacketDisconnect)Packet.build(data,type);
				client.close(new Throwable(pd.desc));
			}else if(type == Packets.PING){
				// Only the lobby answers a ping with player counts and per-size game counts. Other
				// handlers send back a plain ping.
				if(getClass() == C2Server.class) {
					PacketStatus stat = new PacketStatus(((C2Server)this).playersOnline,GameQueue.getShared().gameSizeCounts);
					queuePacket(stat, client);
				}else {
					sendMessage(new Message(client, pingPayload));
				}
			} else if(type == Packets.COINS){
				PacketCoins pc = (PacketCoins)Packet.build(data,type);
				// Amounts of zero or below are ignored, so this packet can only add coins.
				if(pc.coins > 0){
					client.points += pc.coins;
					db.addCoins(client.id, pc.coins);
				}
			}else if(type == Packets.PLAYER_INFO){
				PacketPlayerInfo p = (PacketPlayerInfo)Packet.build(data,type);
				PlayerData pData = db.playerInfo(p.swarm_id);
				if(pData != null){
					queuePacket(new PacketPlayerInfo(pData), client);
				}
			}else if(type == Packets.ONLINE_STATUS){
				PacketOnlineStatus status = (PacketOnlineStatus)Packet.build(data, type);
				CestosClient cc = um.getUser(status.userId);
				PacketOnlineStatus response = new PacketOnlineStatus(status.userId,PacketOnlineStatus.OFFLINE);
				if(cc != null && cc.handler != null){
					// A user in a game, the matchmaking queue or the private queue counts as
					// unavailable. A user in any other handler is available, and a user with no
					// handler stays offline.
					response.online = (cc.handler instanceof GameInstance || cc.handler instanceof GameQueue || cc.handler instanceof PrivateGameQueue) ? PacketOnlineStatus.UNAVAILABLE : PacketOnlineStatus.AVAILABLE;
				}
				queuePacket(response,client);
			}else if(type == Packets.PRIVATE_GAME){
				PacketPrivateGame p = (PacketPrivateGame)Packet.build(data, type);
				if(p.action == PacketPrivateGame.INVITE){
					CestosClient cc = um.getUser(p.userId);
					// The invitee must be online and not in a game or in either queue.
					if(cc != null && cc.handler != null && !(cc.handler instanceof GameInstance) && !(cc.handler instanceof GameQueue) && !(cc.handler instanceof PrivateGameQueue)){
						// The inviter's swarm_id serves as the game id, which PrivateGameQueue
						// uses as the key for the waiting inviter.
						PacketPrivateGame response = new PacketPrivateGame(client.swarm_id, client.swarm_id, p.mapId, PacketPrivateGame.INVITE);
						queuePacket(response,cc);
						// Removing the client here before addPlayer keeps it in only one handler's
						// player set.
						this.removePlayer(client);
						PrivateGameQueue.getShared().addPlayer(client, client.swarm_id);
					}else{
						PacketPrivateGame response = new PacketPrivateGame(client.swarm_id, client.swarm_id, p.mapId, PacketPrivateGame.DECLINE);
						queuePacket(response,client);
					}
				}else{
					if(p.action == PacketPrivateGame.ACCEPT){
						this.removePlayer(client);
						PrivateGameQueue.getShared().addPlayer(client, p.gameId);
					}else{
						// Any action other than INVITE or ACCEPT is treated as a decline.
						PrivateGameQueue.getShared().gameDeclined(p.gameId);
					}
				}
			}else{
				this.processMessage(client, type, data);
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
    }
	
	public void connectionLost(CestosClient client, Throwable reason){
		if(client != null) System.out.println("Connection Lost: " + client.id + ", " + client.username + ", " + reason.getMessage());
		else System.out.println("Connection Lost (noClient), " + reason.getMessage());
		connLost(client, reason);
	}

	protected abstract void processMessage(CestosClient client, int type, byte[] data) throws IOException;
	protected abstract void connLost(CestosClient client, Throwable reason);

	
	private TimerTask checkClientsAlive = new TimerTask(){
		public void run(){
			// A GameInstance with no players cancels its task and purges the timer. Every other
			// handler, including the singleton queues, keeps pinging its clients.
			if(ServerThread.this instanceof GameInstance && ServerThread.this.mPlayers.isEmpty()) {
				this.cancel();
				keepAlive.purge();
			}else ServerThread.this.sendMessage(new Message(ServerThread.pingPayload));
		}
	};
	
	public ServerThread(){
		// The first run comes after 30 seconds, then every 30 seconds at a fixed rate.
		keepAlive.scheduleAtFixedRate(checkClientsAlive, 1000*30, 1000*30);
	}

}
