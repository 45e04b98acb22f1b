package com.teltedex.packets;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketPurchase extends Packet {
	private static final int type = Packets.PURCHASE; // Packet Type

	public static final int CUSTOMIZATION = 1; // Purchasable Type (Customization)
	public static final int COLLECTABLE = 2; // Purchasable Type (Collectable)
	public static final int SHOWCASE = 3; // Purchasable Type (Showcase)
	
	/**
	 * One of CUSTOMIZATION, COLLECTABLE or SHOWCASE; 0 means unset.
	 */
	public int action = 0;							// What type of Purchasable is this Packet for?
	public int id = 0;								// What is the ID of the Purchasable?
	
	public PacketPurchase() {}
	
	/**
	 * For SHOWCASE the id field holds the showcase size, not a purchasable id.
	 */
	public PacketPurchase(int showcaseSize) {
		action = SHOWCASE;
		id = showcaseSize;
	}
	
	public PacketPurchase(Collectable c) {
		action = COLLECTABLE;
		id = c.id;
	}
	
	public PacketPurchase(Customization c) {
		action = CUSTOMIZATION;
		id = c.id;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload,0,len);

		// Check if the Packet Type is the same
		int packet_type = tr.readByte();

		if (packet_type != type) {
			throw new IOException("This is not a "+Packets.reverseNames[type]+" Packet! ("+packet_type+")");
		}

		// Get Transaction Data!
		action = tr.readByte();
		id = tr.readUINT32();

	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		
		tw.writeByte(type); // Packet Type

		// Write Purchasable Data
		tw.writeByte(action);
		tw.writeUINT32(id);
		
		return tw.getBytes();
	}
}
