/*
 * Reports a player count and an array of game counts. They are written as a type byte, a 32-bit
 * count and an int array whose layout is handled by writeIntArray and readIntArray.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketStatus extends Packet {
	private static int type = Packets.STATUS;

	public int playerCount;
	public int[] gameCounts;

	public PacketStatus() {
	}

	public PacketStatus(int playerCount, int[] gameCounts) {
		this.playerCount = playerCount;
		this.gameCounts = gameCounts;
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

		// Fields are read in the order getPayload writes them; changing only one side breaks
		// decoding.
		playerCount = tr.readUINT32();
		gameCounts = tr.readIntArray();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(playerCount);
		tw.writeIntArray(gameCounts);

		return tw.getBytes();
	}

}
