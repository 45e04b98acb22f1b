/*
 * Sends a coin count as a type byte followed by a 32-bit value; reading rejects any payload whose
 * first byte is not the COINS type.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketCoins extends Packet {
	private static final int type = Packets.COINS;
	public int coins = 0;
	
	public PacketCoins() { }
	
	public PacketCoins(int coins) {
		this.coins = coins;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		// The count is read with readUINT32 into an int, the same field width that getPayload
		// writes.
		coins = tr.readUINT32();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeUINT32(coins);
		
		return tw.getBytes();
	}
}
