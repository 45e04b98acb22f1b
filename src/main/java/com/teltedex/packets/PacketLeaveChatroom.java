/*
 * Leaves the chatroom identified by swarm_id, sent as the type byte then the 32-bit id. Reading
 * throws an IOException if the first byte is not the LEAVE_CHATROOM type.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketLeaveChatroom extends Packet {
	private static int type = Packets.LEAVE_CHATROOM;
	public int swarm_id;
	
	public PacketLeaveChatroom() { }
	
	public PacketLeaveChatroom(int swarm_id) {
		this.swarm_id = swarm_id;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		// The id is the only field after the type byte; any bytes past it are left unread.
		swarm_id = tr.readUINT32();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeUINT32(swarm_id);
		
		return tw.getBytes();
	}
}
