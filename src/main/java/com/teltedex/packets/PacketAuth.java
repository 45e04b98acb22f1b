/*
 * Carries a swarm id and a username, written as a type byte, a 32-bit id and a string; reading
 * checks for the AUTH type byte.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketAuth extends Packet {
	private static int type = Packets.AUTH;
	
	public int swarm_id;
	/**
	 * swarm_id has no initializer, so the no-argument constructor leaves it 0, while username
	 * starts as an empty string rather than null.
	 */
	public String username = "";
	
	public PacketAuth() { }
	
	public PacketAuth(int swarm_id, String username) {
		this.swarm_id = swarm_id;
		this.username = username;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		swarm_id = tr.readUINT32();
		username = tr.readString();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeUINT32(swarm_id);
		tw.writeString(username);
		
		return tw.getBytes();
	}
}
