/*
 * Turns a collectable or customization on or off by id. The wire form is a type byte, an action
 * byte and a 32-bit id, read back in the same order.
 */
package com.teltedex.packets;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketActivate extends Packet {
	public static final int ACTIVATE_CUSTOMIZATION =		1;
	public static final int ACTIVATE_COLLECTABLE = 			2;
	public static final int DEACTIVATE_CUSTOMIZATION =		3;
	public static final int DEACTIVATE_COLLECTABLE = 		4;
	
	private static final int type = Packets.ACTIVATE;
	public int action = 0;
	public int id = 0;
	
	public PacketActivate() { }
	
	public PacketActivate(Collectable c, boolean active) {
		// For collectables, true gives action 2 and false gives 4; the customization constructor
		// below uses 1 and 3.
		action = active ? ACTIVATE_COLLECTABLE : DEACTIVATE_COLLECTABLE;
		id = c.id;
	}
	
	public PacketActivate(Customization c, boolean active) {
		action = active ? ACTIVATE_CUSTOMIZATION : DEACTIVATE_CUSTOMIZATION;
		id = c.id;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		// The leading byte must equal the ACTIVATE type; otherwise the IOException names the
		// expected type and the number found.
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		action = tr.readByte();
		id = tr.readUINT32();
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeByte(action);
		tw.writeUINT32(id);
		
		return tw.getBytes();
	}
}
