/*
 * Pairs raw payload bytes with a recipient. A null recipient means broadcast.
 */
package com.teltedex.cestos2server;

public class Message {
	CestosClient to = null;
	byte[] msg = null;
	
	public Message(CestosClient t,byte[] m){
		msg = m;
		to = t;
	}
	
	public Message(byte[] m){
		msg = m;
	}
}
