/*
 * Base of the packet classes. It supplies a Gson that writes null fields and a factory that picks
 * a subclass from a type number.
 */
package com.teltedex.packets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

public class Packet implements Payload {
	protected Gson gson = new GsonBuilder().serializeNulls().create();
	
	public static Packet build(byte[] data, int type) throws IOException {
		if (type < 1 || type >= Packets.reverseNames.length)
			throw new IOException("Invalid Packet Type");
		
		Packet packet = null;

		try {
			// The class name is "com.teltedex.packets.Packet" plus reverseNames[type]. Any lookup
			// or instantiation failure is printed, and build then returns null instead of
			// throwing.
			packet = (Packet)Class.forName("com.teltedex.packets.Packet" + Packets.reverseNames[type]).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (packet != null) {
			packet.fromPayload(data, data.length);
		}
		
		return packet;
	}

	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		return;
	}

	@Override
	public byte[] getPayload() {
		return null;
	}
}
