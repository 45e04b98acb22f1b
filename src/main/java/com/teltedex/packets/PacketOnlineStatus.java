/*
 * Reports a user's presence as a type byte, the user id as a 32-bit value and a one-byte status.
 * The status is expected to be OFFLINE, UNAVAILABLE or AVAILABLE, and getPayload and fromPayload
 * use the same field order.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketOnlineStatus extends Packet {
	private static int type = Packets.ONLINE_STATUS;
	
	public static final int OFFLINE = 1;
	public static final int UNAVAILABLE = 2;
	public static final int AVAILABLE = 3;
	
	public int userId;
	public int online;
	
	public PacketOnlineStatus() {}
	
	/**
	 * Leaves online at 0, which matches none of the status constants, so this form sends an id
	 * with no presence value.
	 */
	public PacketOnlineStatus(int userId) {
		this.userId = userId;
	}
	
	public PacketOnlineStatus(int userId, int online) {
		this.userId = userId;
		this.online = online;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);

		int packet_type = tr.readByte();
		
		if (packet_type != type) {
			throw new IOException("This is not a " + Packets.reverseNames[type]
					+ " Packet! (" + packet_type + ")");
		}
		
		userId = tr.readUINT32();
		online = tr.readByte();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(userId);
		tw.writeByte(online);
		
		return tw.getBytes();
	}
}
