/*
 * Starts a game with an instance id, a 64-bit seed and a list of player records. Each player's own
 * payload is framed by its byte length so the reader can split them apart.
 */
package com.teltedex.packets;

import com.teltedex.cestos2server.PlayerData;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketGame extends Packet {
	private static int type = Packets.GAME;
	
	public int instanceId;
	public long seed;
	public PlayerData[] players;
	
	public PacketGame() { }
	
	public PacketGame(int gameId, long seed, PlayerData[] players) {
		// The gameId argument is stored as instanceId.
		this.instanceId = gameId;
		this.seed = seed;
		this.players = players;
	}
	
	@Override
	public void fromPayload(byte[] payload, int len) throws IOException {
		TypesReader tr = new TypesReader(payload, 0, len);
		int packet_type = tr.readByte();
		if (packet_type != type) {
			//invalid packet type!
			throw new IOException("This is not a " + Packets.reverseNames[type] + " Packet! (" + packet_type + ")");
		}
		
		this.instanceId = tr.readUINT32();
		this.seed = tr.readUINT64();
		
		// The count is checked before the array is allocated; with len 100, any count above 25 is
		// rejected.
		int numPlayers = tr.readUINT32();
		// every player entry starts with a 4 byte length field
		if (numPlayers < 0 || numPlayers > len / 4)
			throw new IOException("Invalid player count (" + numPlayers + ")");
		players = new PlayerData[numPlayers];
		
		for (int i = 0; i < numPlayers; i++) {
			// Each length is checked against the whole payload size, then exactly that many bytes
			// go to PlayerData.fromPayload.
			int numBytes = tr.readUINT32();
			if (numBytes < 0 || numBytes > len)
				throw new IOException("Invalid player data length (" + numBytes + ")");
			byte[] data = tr.readBytes(numBytes);
			PlayerData player = new PlayerData();
			player.fromPayload(data, data.length);
			players[i] = player;
		}
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeByte(type);
		tw.writeUINT32(instanceId);
		tw.writeUINT64(seed);
		
		// Written in the order fromPayload reads: the count, then a length and the bytes for each
		// player. players must be set before this call.
		tw.writeUINT32(players.length);
		for (int i = 0; i < players.length; i++) {
			byte[] data = players[i].getPayload();
			tw.writeUINT32(data.length);
			tw.writeBytes(data);
		}
		
		return tw.getBytes();
	}
}
