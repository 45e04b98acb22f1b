/*
 * A chat message tagged with a player id: a type byte, swarm_id as a 32-bit value, then the
 * message string.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketText extends Packet {
	private static int type = Packets.TEXT;

	public int swarm_id;
	/**
	 * Starts as an empty string so that a packet built without a message still has text to write.
	 */
	public String message = "";

	public PacketText() {
	}

	public PacketText(int swarm_id, String message) {
		this.swarm_id = swarm_id;
		this.message = message;
	}

	/**
	 * Sends only a message; swarm_id stays 0.
	 */
	public PacketText(String message) {
		this.message = message;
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

		swarm_id = tr.readUINT32();
		message = tr.readString();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(swarm_id);
		tw.writeString(message);

		return tw.getBytes();
	}
}
