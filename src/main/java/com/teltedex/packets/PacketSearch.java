/*
 * Carries a search string and, optionally, its results. The payload is a type byte, the search as
 * a plain string, then the results array as a JSON string. The one-argument constructor leaves
 * results null.
 */
package com.teltedex.packets;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;

public class PacketSearch extends Packet {
	private static int type = Packets.SEARCH;

	public String search = null;
	public SearchResult[] results = null;

	public PacketSearch() {
	}

	public PacketSearch(String search) {
		this.search = search;
	}
	
	public PacketSearch(String search, SearchResult[] results) {
		this.search = search;
		this.results = results;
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

		// The search is read first, matching the order in getPayload.
		search = tr.readString();
		results = gson.fromJson(tr.readString(), SearchResult[].class);
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();

		tw.writeByte(type);
		tw.writeString(search);
		tw.writeString(gson.toJson(results));

		return tw.getBytes();
	}
	
	/**
	 * One result entry, mapped to and from JSON; the public no-argument constructor lets Gson
	 * create instances while decoding.
	 */
	public static class SearchResult {
		public String name;
		public int swarm_id;
		
		public SearchResult(){}
		
		public SearchResult(String name, int swarm_id) {
			this.name = name;
			this.swarm_id = swarm_id;
		}
	}
}
