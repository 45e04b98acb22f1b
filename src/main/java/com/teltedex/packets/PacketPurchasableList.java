/*
 * Sends the customizations and collectables that are on offer. The payload is a type byte, then
 * for each list a 32-bit count followed by that many items. Each item encodes and decodes itself
 * through the shared writer or reader, so items are read back in exactly the order they were
 * written.
 */
package com.teltedex.packets;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketPurchasableList extends Packet {
	private static final int type = Packets.PURCHASABLE_LIST; // Packet Type
	
	public Customization[] customizations = null;
	public Collectable[] collectables = null;

	public PacketPurchasableList() {}

	public PacketPurchasableList(Customization[] customizations, Collectable[] collectables) {
		this.customizations = customizations;
		this.collectables = collectables;
	}

	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload,0,len);

		// Check if the Packet Type is the same
		int packet_type = tr.readByte();

		if (packet_type != type) {
			throw new IOException("This is not a "+Packets.reverseNames[type]+" Packet! ("+packet_type+")");
		}

		// Get Purchasable Data!
		customizations = new Customization[readCount(tr, len)];
		for(int i = 0; i<customizations.length; i++) {
			customizations[i] = new Customization();
			customizations[i].fromPayload(tr);
		}
		collectables = new Collectable[readCount(tr, len)];
		for(int i = 0; i<collectables.length; i++) {
			collectables[i] = new Collectable();
			collectables[i].fromPayload(tr);
		}
	}

	/**
	 * Rejects any count larger than the packet's byte length. For example, with len 40 a count of
	 * 1000 throws IOException before any item is read.
	 */
	private static int readCount(TypesReader tr, int len) throws IOException {
		int count = tr.readUINT32();
		// A count above the int range reads as negative.
		if (count < 0 || count > len) {
			throw new IOException("Invalid element count in "+Packets.reverseNames[type]+" Packet! ("+count+")");
		}
		return count;
	}

	@Override
	public byte[] getPayload() {
		// Both arrays must be non-null before sending, because each count is taken from the
		// array's length.
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type); // Packet Type

		// Write customizations
		tw.writeUINT32(customizations.length);
		for(Customization c:customizations)c.getPayload(tw);
		
		// Write collectables
		tw.writeUINT32(collectables.length);
		for(Collectable c:collectables)c.getPayload(tw);
		
		return tw.getBytes();
	}
}
