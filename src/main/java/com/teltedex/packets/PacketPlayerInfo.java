/*
 * Carries a player id and that player's data: a type byte, swarm_id as a 32-bit value, then the
 * PlayerData as a JSON string. fromPayload reads these back in the order getPayload writes them.
 */
package com.teltedex.packets;

import com.teltedex.cestos2server.PlayerData;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketPlayerInfo extends Packet {
	private static int type = Packets.PLAYER_INFO;

	/**
	 * -1 marks an id that has not been set; the one-argument constructor sends only the id and
	 * leaves playerData null.
	 */
	public int swarm_id = -1;
	public PlayerData playerData = null;

	public PacketPlayerInfo() {
	}

	public PacketPlayerInfo(int swarm_id) {
		this.swarm_id = swarm_id;
	}
	
	/**
	 * playerData must be non-null, because its swarm_id is copied so that both fields agree.
	 */
	public PacketPlayerInfo(PlayerData playerData) {
		this.swarm_id = playerData.swarm_id;
		this.playerData = playerData;
	}

	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);

		int packet_type = tr.readByte();

		if (packet_type != type) {
			throw new IOException("This is not a "
					+ Packets.reverseNames[type] + " Packet! (" + packet_type
					+ ")");
		}

		this.swarm_id = tr.readUINT32();
		this.playerData = gson.fromJson(tr.readString(), PlayerData.class);
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(swarm_id);
		tw.writeString(gson.toJson(playerData));

		return tw.getBytes();
	}
}
