/*
 * Reports an in-game event, either player left, player died or turn timeout, followed by a 32-bit
 * data value. The layout is a type byte, an event byte, then the data.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketGameEvent extends Packet {
	public static final int PLAYER_LEFT = 1;
	public static final int PLAYER_DIED = 2;
	public static final int TURN_TIMEOUT = 3;
	
	private static int type = Packets.GAME_EVENT;
	public int event = 0;
	public int data = 0;
	
	public PacketGameEvent() { }
	
	public PacketGameEvent(int event, int data) {
		this.event = event;
		this.data = data;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		// The event uses a single byte field and the data a 32-bit one, the same layout that
		// getPayload writes.
		event = tr.readByte();
		data = tr.readUINT32();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeByte(event);
		tw.writeUINT32(data);
		
		return tw.getBytes();
	}
}
