/*
 * Leaves a game queue with the same layout as joining: a type byte, then the player count in one
 * byte. The LEAVE_GAME_QUEUE type is checked on reading.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketLeaveGameQueue extends Packet {
	private static int type = Packets.LEAVE_GAME_QUEUE;
	public int numPlayers = 0;
	
	public PacketLeaveGameQueue() { }
	
	public PacketLeaveGameQueue(int numPlayers) {
		this.numPlayers = numPlayers;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		// Reading stops after this count byte, so any extra bytes in a longer payload are ignored.
		numPlayers = tr.readByte();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeByte(numPlayers);
		
		return tw.getBytes();
	}
}
