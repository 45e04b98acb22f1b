/*
 * Requests an account reset; the message is only its type byte, and decoding just verifies that
 * byte, throwing IOException on any other type.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

/**
 * Has no fields and uses the implicit no-argument constructor, so an instance is sent as it is.
 */
public class PacketResetAccount extends Packet {
	private static final int type = Packets.RESET_ACCOUNT;
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload,0,len);

		// Check if the Packet Type is the same
		int packet_type = tr.readByte();

		if (packet_type != type) {
			throw new IOException("This is not a "+Packets.reverseNames[type]+" Packet! ("+packet_type+")");
		}
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		
		return tw.getBytes();
	}

}
