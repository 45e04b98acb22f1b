/*
 * Plain holder for one message's id, sender, text and time.
 */
package com.teltedex.cestos2.utils;

public class PrivateMessage {
	public int id;
	public String from;
	public String message;
	public long mtime;
}
