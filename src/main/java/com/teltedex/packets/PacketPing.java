/*
 * A ping that carries nothing but its type byte; decoding only checks that this byte is PING and
 * throws IOException otherwise.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketPing extends Packet {

	private static int type = Packets.PING;

	public PacketPing() {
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

	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		// Nothing follows the type byte.
		tw.writeByte(type);

		return tw.getBytes();
	}
}
