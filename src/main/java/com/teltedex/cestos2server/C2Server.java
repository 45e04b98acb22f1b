/*
 * Runs the lobby, a single shared ServerThread that new connections enter first and that players
 * return to from the chat room, games and the game queue. Construction copies the customization
 * and collectable catalogs from the database into ServerConf, and the purchase handling later
 * reads those catalogs. processMessage dispatches on packet type: login with a ban check,
 * purchases and activation toggles that write the database before the in-memory client, moves to
 * the chat room or game queue, search and account reset.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.utils.ServerUserManager;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketActivate;
import com.teltedex.packets.PacketAuth;
import com.teltedex.packets.PacketJoinGameQueue;
import com.teltedex.packets.PacketLeaveGameQueue;
import com.teltedex.packets.PacketPlayerInfo;
import com.teltedex.packets.PacketPurchasableList;
import com.teltedex.packets.PacketPurchase;
import com.teltedex.packets.PacketResetAccount;
import com.teltedex.packets.PacketSearch;
import com.teltedex.packets.PacketVersion;
import com.teltedex.packets.Packets;

import java.io.IOException;
import java.util.HashMap;

public class C2Server extends ServerThread {
	
	private static final int LOG_TIMER = 30000;
	private static final int UPDATE_ONLINE = 10000;	
	private static final int version = 16;
	private static C2Server shared = null;
		
	/**
	 * Pending invites keyed by client; connLost drops a client's entry so a closed connection
	 * leaves nothing behind here.
	 */
	public HashMap<CestosClient, Integer> outstandingInviteRequests = new HashMap<CestosClient, Integer>();

	protected int playersOnline = 0;
    protected int[] gamePlayerCounts = new int[3];
		
	private long lastStats = 0;
	private long lastOnlineUpdate = 0;	
	private ChatRoom chatroom = ChatRoom.getShared();
	private GameQueue gameQueue = GameQueue.getShared();
	
	private long startTime = System.currentTimeMillis();
	
	/**
	 * Creates the lobby on first call; the private constructor makes this the only way to get it.
	 */
	public static C2Server getShared() {
		if (shared == null) {
			shared = new C2Server();
		}
		
		return shared;
	}
	
	private C2Server() {
		ServerConf.setCustomizations(db.getCustomizationList());
		ServerConf.setCollectables(db.getCollectableList());
	}
	
	public void logStats() {
		long now = System.currentTimeMillis();
		// Logs at most once per LOG_TIMER: with lastStats at 100000, a call at 125000 does nothing
		// and one at 130001 logs.
		if (log && (now > lastStats + LOG_TIMER)) {
			ServerUserManager.processTimeouts();
			lastStats = now;
			// Uptime in whole minutes, truncated: 150000 ms since start gives 2.
			int minutes = (int) ((now - startTime) / 60000);
			playersOnline = ServerUserManager.getNumOnline();
			int playersInGames = GameQueue.getShared().gamePlayerCount;
			
			System.out.println("STATUS: " + minutes + ": Players Online: " + playersOnline + ", In Games: " + playersInGames + 
				", GameCounter: " + GameQueue.getShared().gameCounter);
		}
	}
		
	/**
	 * A fresh connection joins the lobby and is sent the server version and the purchasable
	 * catalog before it has logged in; exceptions are printed, not thrown.
	 */
	public void addChannel(CestosClient cc) {
		try {
			addPlayer(cc);
			
			queuePacket(new PacketVersion(version), cc);
			queuePacket(new PacketPurchasableList(ServerConf.custArray, ServerConf.collectArray), cc);	
					
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void addPlayerFromGameQueue(CestosClient client) {
		addPlayer(client);
		queuePacket(new PacketLeaveGameQueue(), client);
	}
			
	public void processMessage(CestosClient client, int type, byte[] payload) throws IOException {
		if (type == Packets.AUTH) {
			// pData can be null; then no ban check runs and no PlayerInfo is sent, yet the client
			// is still registered.
			PacketAuth p = (PacketAuth) (Packet.build(payload, type));
			db.auth(p.swarm_id, p.username);
			PlayerData pData = db.playerInfo(p.swarm_id);
			//are they banned?
			if (pData != null && db.checkForBan(pData.id)) {
				client.disconnect("Banned");
				return;
			}
			setData(client, pData);
			addToUserManager(client);
			if (pData != null) { 
				queuePacket(new PacketPlayerInfo(pData), client);
			}
			logStats();
		} else if (type == Packets.PURCHASE) {
			PacketPurchase p = (PacketPurchase) (Packet.build(payload, type));
			// The price comes from the server catalog, not the packet, and points drop locally
			// only after the database accepts the purchase.
			if (p.action == PacketPurchase.COLLECTABLE) {
				Collectable c = ServerConf.collectables.get(p.id);
				if (db.purchaseCollectable(client.id, c)) {
					client.addCollectable(c);
					client.points -= c.price;
				}
				
			} else if (p.action == PacketPurchase.CUSTOMIZATION) {
				Customization c = ServerConf.customizations.get(p.id);
				if (db.purchaseCustomization(client.id, c)) {
					client.addCustomization(c);
					client.points -= c.price;
				}
			} else if (p.action == PacketPurchase.SHOWCASE) {
				// For showcase purchases p.id is the new showcase size, and prices are indexed
				// from size 1, so size 3 costs showcasePrices[2].
				if (db.purchaseShowcase(client.id, p.id)) {
					client.showcaseSize = p.id;
					client.points -= ServerConf.showcasePrices[p.id - 1];
				}
			}
		} else if (type == Packets.ACTIVATE) {
			PacketActivate p = (PacketActivate) (Packet.build(payload, type));
			// Each toggle writes the database first, then flips the first matching item the client
			// holds; with no match only the database changes.
			if (p.action == PacketActivate.ACTIVATE_COLLECTABLE) {
				db.activateCollectable(client.id, p.id, true);
				for (Collectable c : client.collectables) {
					if (c.id == p.id) {
						c.active = true;
						break;
					}
				}
				
			} else if (p.action == PacketActivate.DEACTIVATE_COLLECTABLE) {
				db.activateCollectable(client.id, p.id, false);
				for (Collectable c : client.collectables) {
					if (c.id == p.id) {
						c.active = false;
						break;
					}
				}
			} else if (p.action == PacketActivate.ACTIVATE_CUSTOMIZATION) {
				db.activateCustomization(client.id, p.id, true);
				for (Customization c : client.customizations) {
					if (c.id == p.id) {
						c.active = true;
						break;
					}
				}
			} else if (p.action == PacketActivate.DEACTIVATE_CUSTOMIZATION) {
				db.activateCustomization(client.id, p.id, false);
				for (Customization c : client.customizations) {
					if (c.id == p.id) {
						c.active = false;
						break;
					}
				}
			}
		} else if (type == Packets.JOIN_CHATROOM) {
			removePlayer(client);
			chatroom.addPlayer(client);
		} else if (type == Packets.JOIN_GAME_QUEUE) {		
			PacketJoinGameQueue p = (PacketJoinGameQueue) (Packet.build(payload, type));
			// The client leaves the lobby before the size check; only a player count between
			// MIN_PLAYERS and MAX_PLAYERS, inclusive, is placed in the queue.
			removePlayer(client);
			if (p.numPlayers >= ServerConf.MIN_PLAYERS && p.numPlayers <= ServerConf.MAX_PLAYERS) {
				gameQueue.addPlayer(client, p.numPlayers);
			}
		} else if (type == Packets.SEARCH) {
			PacketSearch p = (PacketSearch) (Packet.build(payload, type));
			PacketSearch.SearchResult[] results = db.search(p.search);
			queuePacket(new PacketSearch(p.search, results), client);
		} else if (type == Packets.RESET_ACCOUNT) {
			db.resetAccount(client.id, client.swarm_id);
			queuePacket(new PacketResetAccount(), client);
			client.disconnect("Reset Account");
		} else if (type == Packets.LEAVE_GAME_QUEUE) {
			queuePacket(new PacketLeaveGameQueue(), client);
		}
	}

	public void connLost(CestosClient client, Throwable reason) {
		removePlayer(client);
		outstandingInviteRequests.remove(client);
	}

}
