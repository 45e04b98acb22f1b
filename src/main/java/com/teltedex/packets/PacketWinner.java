/*
 * Carries the final ranking as an array of Winner entries, sent as a type byte followed by the
 * whole array encoded as one JSON string.
 */
package com.teltedex.packets;

import com.teltedex.cestos2.utils.Winner;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketWinner extends Packet {
	private static int type = Packets.WINNER;

	public Winner[] ranks = null;

	public PacketWinner() {
	}

	public PacketWinner(Winner[] ranks) {
		this.ranks = ranks;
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

		// Gson rebuilds the whole array from that one string, so a null ranks on the sending side
		// arrives as null.
		ranks = gson.fromJson(tr.readString(), Winner[].class);
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeString(gson.toJson(ranks));

		return tw.getBytes();
	}

}
