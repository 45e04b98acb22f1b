/*
 * Carries a turn number plus either a flat array of moves or a per-turn grid of moves. The payload
 * is a type byte, the turn as a 32-bit value, then the two arrays as JSON strings. fromPayload
 * reads the fields in the same order that getPayload writes them, so the two methods must change
 * together.
 */
package com.teltedex.packets;

import com.teltedex.cestos2server.Move;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketMoves extends Packet {
	private static int type = Packets.MOVES;

	public Move[] playerMoves;
	public Move[][] turnMoves;
	public int turn;

	public PacketMoves() {
	}

	/**
	 * Fills only playerMoves; turnMoves stays null and is still written as a JSON string.
	 */
	public PacketMoves(int turn, Move[] move) {
		this.turn = turn;
		playerMoves = move;
	}

	public PacketMoves(int turn, Move[][] move) {
		this.turn = turn;
		turnMoves = move;
	}

	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload,0,len);
		
		int packet_type = tr.readByte();

		if (packet_type != type) {
			throw new IOException("This is not a "+Packets.reverseNames[type]+" Packet! ("+packet_type+")");
		}

		turn = tr.readUINT32();
		playerMoves = gson.fromJson(tr.readString(), Move[].class);
		// The array that the sender left unset arrives here as null.
		turnMoves = gson.fromJson(tr.readString(), Move[][].class);
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeUINT32(turn);
		tw.writeString(gson.toJson(playerMoves));
		tw.writeString(gson.toJson(turnMoves));

		return tw.getBytes();
	}
}
