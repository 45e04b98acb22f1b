/*
 * Carries one player's data into a chatroom. The data is encoded as JSON text by the inherited
 * Gson instead of being written field by field.
 */
package com.teltedex.packets;

import com.teltedex.cestos2server.PlayerData;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketJoinChatroom extends Packet {
	private static final int type = Packets.JOIN_CHATROOM;
	public PlayerData player;
	
	public PacketJoinChatroom() { }
	
	public PacketJoinChatroom(PlayerData pd) {
		player = pd;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		player = gson.fromJson(tr.readString(), PlayerData.class);
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		// The Gson from Packet writes null fields as explicit JSON nulls; on reading, fromJson
		// builds a new PlayerData from that string.
		tw.writeString(gson.toJson(player));
		
		return tw.getBytes();
	}
}
