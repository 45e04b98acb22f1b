/*
 * Invites a user to a private game on a given map, or answers such an invite. The payload is a
 * type byte followed by four 32-bit values, and action holds DECLINE, ACCEPT or INVITE.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketPrivateGame extends Packet {
	private static int type = Packets.PRIVATE_GAME;
	
	public static final int DECLINE = 0;
	public static final int ACCEPT = 1;
	public static final int INVITE = 2;
	
	public int userId;
	public int gameId;
	public int mapId;
	public int action;
	
	public PacketPrivateGame() {}
	
	/**
	 * Builds an invite; gameId stays 0 here.
	 */
	public PacketPrivateGame(int userId, int mapId) {
		this.userId = userId;
		this.mapId = mapId;
		this.action = INVITE;
	}
	
	public PacketPrivateGame(int userId, int gameId, int mapId, int action) {
		this.userId = userId;
		this.gameId = gameId;
		this.mapId = mapId;
		this.action = action;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);

		int packet_type = tr.readByte();
		
		if (packet_type != type) {
			throw new IOException("This is not a " + Packets.reverseNames[type]
					+ " Packet! (" + packet_type + ")");
		}
		
		// The wire order is gameId, userId, mapId, action, which differs from the order of the
		// constructor arguments. getPayload writes in the same order, so both methods must change
		// together.
		gameId = tr.readUINT32();
		userId = tr.readUINT32();
		mapId = tr.readUINT32();
		action = tr.readUINT32();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(gameId);
		tw.writeUINT32(userId);
		tw.writeUINT32(mapId);
		tw.writeUINT32(action);
		
		return tw.getBytes();
	}
}
