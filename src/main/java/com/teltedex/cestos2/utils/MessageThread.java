/*
 * A conversation between two users and its messages, built from a thread row and then filled one
 * message row at a time by addMessage.
 */
package com.teltedex.cestos2.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MessageThread {
	public int id;
	public String ofid1, ofid2;
	public boolean read;
	public long mtime;
	public ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
	
	
	public MessageThread() {
		
	}
	
	public MessageThread(MessageThread other) {
		this.id = other.id;
		this.ofid1 = other.ofid1;
		this.ofid2 = other.ofid2;
		this.read = other.read;
		// The copy shares the same messages list object, so adding to one adds to both.
		this.messages = other.messages;
	}
	
	public MessageThread(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		ofid1 = rs.getString("sender");
		ofid2 = rs.getString("recip");
		// Only a stored 1 counts as read; any other value means unread.
		read = (rs.getInt("read") == 1);
	}
	
	public void addMessage(ResultSet rs) throws SQLException {
		PrivateMessage pm = new PrivateMessage();
		pm.id = rs.getInt("id");
		pm.from = rs.getString("from");
		pm.message = rs.getString("message");
		messages.add(pm);
	}
}
