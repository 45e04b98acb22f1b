package com.teltedex.cestos2;

/**
 * Holds one chat line; fields are public and mutable.
 */
public class TextMessage
{

	////////////////////////////////////////////
	//Variables

	//From
	public String username = "";

	//Message
	public String message = "";

	////////////////////////////////////////////
	//Functions

	//Constructor
	public TextMessage(String from, String msg)
	{
		username = from;
		message = msg;
		
		// Wall-clock time at construction, so changing the device clock can make later messages
		// appear older.
		mtime = System.currentTimeMillis();
	}
	
	//Creation time in milliseconds
	public long mtime = 0L;

}//End class
