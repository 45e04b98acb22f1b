/*
 * Holds a player's profile and stats, loaded from a database row or from a binary payload and
 * written back in that same binary layout by getPayload. fromPayload and getPayload must handle
 * fields in the same order. Customizations and collectables are each sent as a count followed by
 * that many entries.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;
import com.teltedex.packets.Payload;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PlayerData implements Payload {
	public int id = 0;
	public int swarm_id = -1;
	public String username = "[error]";
	public int wins = 0;
	/**
	 * Indexes 0..2 stand for 2, 3 and 4-player games, as loaded from the rating2..4 and games2..4
	 * columns.
	 */
	public float[] rating = new float[3];
	public int[] games = new int[3];
	public int turns = 0;
	public int streak = 0;
	public int level = 1;
	public int xp = 0;
	public int points = 0;
	public int showcaseSize = 1;
	public long mtime = 0;
	public Customization[] customizations = null;
	public Collectable[] collectables = null;
	public PlayerData(){
	
	}
	/**
	 * Copy constructor. It shares arrays with pd, as setPlayerData does.
	 */
	public PlayerData(PlayerData pd){
		setPlayerData(pd);
	}
	
	/**
	 * Arrays are assigned by reference, so this object and pd share rating, games, customizations
	 * and collectables, and a change to an element in one shows in the other. addCollectable and
	 * addCustomization replace the whole array, so they do not touch the other object.
	 */
	public PlayerData setPlayerData(PlayerData pd){
		id = pd.id;
		swarm_id = pd.swarm_id;
		username = pd.username;
		wins = pd.wins;
		rating = pd.rating;
		games = pd.games;
		turns = pd.turns;
		streak = pd.streak;
		level = pd.level;
		xp = pd.xp;
		points = pd.points;
		showcaseSize = pd.showcaseSize;
		mtime = pd.mtime;
		customizations = pd.customizations;
		collectables = pd.collectables;
		return this;
	}
	
	/**
	 * On SQLException the stack trace is printed: fields read before the failure keep their new
	 * values, later ones keep their old values, and the object is returned either way.
	 * Customizations and collectables are not loaded here.
	 */
	public PlayerData setPlayerData(ResultSet rs){
		try {
			id = rs.getInt("id");
			swarm_id = rs.getInt("ofid");
			username = rs.getString("name");
			wins = rs.getInt("wins");
			rating = new float[]{rs.getFloat("rating2"),rs.getFloat("rating3"),rs.getFloat("rating4")};
			games = new int[]{rs.getInt("games2"),rs.getInt("games3"),rs.getInt("games4")};
			turns = rs.getInt("turns");
			streak = rs.getInt("streak");
			level = rs.getInt("level");
			xp = rs.getInt("xp");
			points = rs.getInt("points");
			showcaseSize = rs.getInt("showcase");
			mtime = rs.getTimestamp("mtime").getTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public void addCollectable(Collectable c){
		// Grows the array by one on each call and copies the old entries. A null array starts at
		// length 1. Example: length 2 gives i = 3, entries 0..1 are copied and the new entry goes
		// at index 2.
		int i = collectables == null ? 1 : collectables.length+1;
		Collectable[] newArray = new Collectable[i];
		if(i > 1) System.arraycopy(collectables, 0, newArray, 0, collectables.length);
		newArray[i-1] = new Collectable(c);
		collectables = newArray;
	}
	
	public void addCustomization(Customization c){
		// Same one-by-one growth as addCollectable.
		int i = customizations == null ? 1 : customizations.length+1;
		Customization[] newArray = new Customization[i];
		if(i > 1) System.arraycopy(customizations, 0, newArray, 0, customizations.length);
		newArray[i-1] = new Customization(c);
		customizations = newArray;
	}
	
	@Override
	public void fromPayload(byte[] data, int length) throws IOException{
		TypesReader tr = new TypesReader(data);
		id = tr.readUINT32();
		swarm_id = tr.readUINT32();
		username = tr.readString();
		wins = tr.readUINT32();
		rating = tr.readFloatArray();
		games = tr.readIntArray();
		turns = tr.readUINT32();
		streak = tr.readUINT32();
		level = tr.readUINT32();
		xp = tr.readUINT32();
		points = tr.readUINT32();
		showcaseSize = tr.readUINT32();
		mtime = tr.readUINT64();
		
		// A count of zero leaves customizations as they were, so a reused object keeps any earlier
		// entries.
		int numCust = tr.readUINT32();
		if(numCust > 0){
			customizations = new Customization[numCust];
			for(int i = 0 ; i < numCust ; i++){
				Customization c = new Customization();
				c.fromPayload(tr);
				customizations[i] = c;
			}
		}
		
		int numColl = tr.readUINT32();
		if(numColl > 0){
			collectables = new Collectable[numColl];
			for(int i = 0 ; i < numColl ; i++){
				Collectable c = new Collectable();
				c.fromPayload(tr);
				collectables[i] = c;
			}
		}
	}

	@Override
	public byte[] getPayload() {
		TypesWriter tw = new TypesWriter();
		tw.writeUINT32(id);
		tw.writeUINT32(swarm_id);
		tw.writeString(username);
		tw.writeUINT32(wins);
		tw.writeFloatArray(rating);
		tw.writeIntArray(games);
		tw.writeUINT32(turns);
		tw.writeUINT32(streak);
		tw.writeUINT32(level);
		tw.writeUINT32(xp);
		tw.writeUINT32(points);
		tw.writeUINT32(showcaseSize);
		tw.writeUINT64(mtime);
		
		// A null array is written as a count of 0, which fromPayload reads back as no entries.
		if(customizations != null){
			tw.writeUINT32(customizations.length);
			for(Customization c : customizations){
				c.getPayload(tw);
			}
		}else tw.writeUINT32(0);
		
		if(collectables != null){
			tw.writeUINT32(collectables.length);
			for(Collectable c : collectables){
				c.getPayload(tw);
			}
		}else tw.writeUINT32(0);
		
		return tw.getBytes();
	}
	
	/**
	 * Identity is the pair of id and swarm_id only. A non-PlayerData argument throws
	 * ClassCastException.
	 */
	public boolean equals(Object obj){
		if(obj == null) return false;
		PlayerData other = (PlayerData)obj;
		return id == other.id && swarm_id == other.swarm_id;
	}
}
