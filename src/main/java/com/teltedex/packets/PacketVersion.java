/*
 * Exchanges a version number as a type byte followed by a single version byte.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketVersion extends Packet {
	private static final int type = Packets.VERSION;
	
	public int version = 0;
	
	public PacketVersion(){}
	
	public PacketVersion(int version){
		this.version = version;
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

		// The version takes one byte on the wire, so it is read with readByte to match writeByte
		// in getPayload.
		version = tr.readByte();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeByte(version);

		return tw.getBytes();
	}
}
