/*
 * Holds a chat message with sender id, sender name, text and a millisecond timestamp. It converts
 * to and from a binary layout written and read in the same order: id, from, message, mtime.
 */
package com.teltedex.cestos2server;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

public class TextMessage {
	public int id = 0;
	public String from = "";
	public String message = "";
	public long mtime = 0;
	
	public TextMessage(int i, String f, String s){
		id = i;
		from = f;
		message = s;
		mtime = System.currentTimeMillis();
	}
	
	public TextMessage(String s){
		message = s;
		mtime = System.currentTimeMillis();
	}
	
	/**
	 * Any read error is ignored, leaving the fields read so far and defaults for the rest.
	 */
	public TextMessage(byte[] data){
		try{
			TypesReader tr = new TypesReader(data);
			id = tr.readUINT32();
			from = tr.readString();
			message = tr.readString();
			mtime = tr.readUINT64();
		}catch(Exception e){ }
	}
	
	public byte[] getBytes(){
		TypesWriter tw = new TypesWriter();
		tw.writeUINT32(id);
		tw.writeString(from);
		tw.writeString(message);
		tw.writeUINT64(mtime);
		return tw.getBytes();
	}
}
