/*
 * Tells the other side that a connection is closing. After the type byte it carries a reason
 * number and a description string; the reason constants mark whether the client or the server
 * ended it.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketDisconnect extends Packet {
	public static final int DISCONNECT_BY_CLIENT =		0;
	public static final int DISCONNECT_BY_SERVER = 		1;
	
	private static int type = Packets.DISCONNECT;
	public int reason = 0;
	/**
	 * desc has no default, so the no-argument constructor leaves it null until fromPayload or the
	 * caller sets it.
	 */
	public String desc;
	
	public PacketDisconnect() { }
	
	public PacketDisconnect(int reason, String desc) {
		this.reason = reason;
		this.desc = desc;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		reason = tr.readUINT32();
		desc = tr.readString();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeUINT32(reason);
		tw.writeString(desc);
		
		return tw.getBytes();
	}
}
