/*
 * Numeric ids for every packet type, each written as the first byte of a payload, plus a name
 * table used in the packets' error messages.
 */
package com.teltedex.packets;

public class Packets {
	public final static int DISCONNECT = 1;
	public final static int VERSION = 2;
	public final static int STATUS = 3;
	public final static int AUTH = 4;
	public final static int JOIN_GAME_QUEUE = 5;
	public final static int PLAYER_INFO = 6;
	public final static int PING = 7;
	public final static int JOIN_CHATROOM = 8;
	public final static int LEAVE_CHATROOM = 9;
	public final static int LEAVE_GAME_QUEUE = 10;
	public final static int GAME_EVENT = 11;
	public final static int TEXT = 12;
	public final static int WINNER = 13;
	public final static int MOVES = 14;
	public final static int GAME = 15;
	public final static int PURCHASABLE_LIST = 16;
	public final static int PURCHASE = 17;
	public final static int ACTIVATE = 18;
	public final static int SEARCH = 19;
	public final static int COINS = 20;
	public final static int RESET_ACCOUNT = 21;
	public final static int PRIVATE_GAME = 22;
	public final static int ONLINE_STATUS = 23;
	
	/**
	 * Indexed by packet id, so each name must sit at the position equal to its constant. Index 0
	 * is the UNDEFINED placeholder and, for example, reverseNames[14] is "Moves". Adding a packet
	 * type means adding both a constant and a name at the matching index.
	 */
	public static final String[] reverseNames = new String[] {
		"UNDEFINED",
		"Disconnect",
		"Version",
		"Status",
		"Auth",
		"JoinGameQueue",
		"PlayerInfo",
		"Ping",
		"JoinChatroom",
		"LeaveChatroom",
		"LeaveGameQueue",
		"GameEvent",
		"Text",
		"Winner",
		"Moves",
		"Game",
		"PurchasableList",
		"Purchase",
		"Activate",
		"Search",
		"Coins",
		"ResetAccount",
		"PrivateGame",
		"OnlineStatus",
	};
}
