/*
 * Runs the one chat room: a joining player is announced to the room and receives an entry for
 * every member, leaving returns the player to the lobby, and text is relayed unless the sender is
 * over the rate limit.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketJoinChatroom;
import com.teltedex.packets.PacketLeaveChatroom;
import com.teltedex.packets.PacketText;
import com.teltedex.packets.Packets;

import java.io.IOException;
import java.util.LinkedHashSet;

public class ChatRoom extends ServerThread {

	private static ChatRoom shared = null;
	
	public C2Server lobby = null;
	
	private ChatRoom() {
		super();
	}
	
	public static ChatRoom getShared() {
		if (shared == null) {
			shared = new ChatRoom();
		}
		
		return shared;
	}
	
	public void processMessage(CestosClient client, int type, byte[] payload) throws IOException
	{		
		if (type == Packets.LEAVE_CHATROOM) {
			removePlayer(client);
			if (client != null) {
				lobby.addPlayer(client);
				queuePacket(new PacketLeaveChatroom(client.swarm_id));	
			}
		} else if (type == Packets.TEXT) {
			
			PacketText p = (PacketText)(Packet.build(payload, type));		
			
			if (client != null) {
				long now = System.currentTimeMillis();
				// spamList keeps the five latest send times; on the sixth message the oldest is
				// dropped and compared with now. Messages at 0, 1, 2, 3, 4 and 4.5 seconds drop
				// the 0 entry, 4500 ms is under 5000, so the sender is logged as a spammer and
				// warned instead of relayed.
				client.spamList.addFirst(now);
				if (client.spamList.size() > 5) {
					long spamTimer = client.spamList.removeLast();
					if (now - spamTimer < 5000) {
						db.insertSpammer(client.id);
						queuePacket(new PacketText(ServerConf.SERVER_ID, "Whoa there turbo! We're trying to keep chat clean, slow down a bit..."), client);
					} else {
						queuePacket(new PacketText(client.swarm_id, p.message));
					}
				} else {
					queuePacket(new PacketText(client.swarm_id, p.message));
				}
			}
		}
	}
	
	public void addPlayer(CestosClient client) {
		// Looked up here, not in the constructor, because building C2Server builds ChatRoom, and
		// calling C2Server.getShared from the constructor would recurse.
		if (lobby == null) {
			lobby = C2Server.getShared();
		}
		super.addPlayer(client);
		
		LinkedHashSet<CestosClient> copy;
		synchronized (mPlayers) {
			// The snapshot is taken after the newcomer is added, so it also receives its own
			// entry.
			copy = (LinkedHashSet<CestosClient>) mPlayers.clone();
		}
				
		if (copy != null) {
			queuePacket(new PacketJoinChatroom(new PlayerData(client)));
	
			for (CestosClient user : copy) {
				if (user != null) {
					PlayerData pData = new PlayerData(user);
					queuePacket(new PacketJoinChatroom(pData), client);
				}
			} 
		}
	}
	
	public void connLost(CestosClient client, Throwable reason) {
		removePlayer(client);
		if (client != null) {
			queuePacket(new PacketLeaveChatroom(client.swarm_id));	
		}
	}
	
}
