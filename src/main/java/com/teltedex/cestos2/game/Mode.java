/*
 * Integer codes for the phases a game passes through, from start to leaving.
 */
package com.teltedex.cestos2.game;

public class Mode {
	public final static int GAME_START = 0;
	public final static int ORDERS = 1;
	public final static int WAITING = 2;
	public final static int RUNNING = 3;
	public final static int GAME_OVER = 4;
	public final static int LEAVE_GAME = 5;
}
