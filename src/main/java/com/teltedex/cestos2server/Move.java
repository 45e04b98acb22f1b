package com.teltedex.cestos2server;

/**
 * One marble's order for a turn: where it stood and the velocity it is given. Sent as JSON, so the
 * field names are the wire format.
 */
public class Move {
	public float x, y, vx, vy;

	/**
	 * Lets a JSON reader create an empty Move and then set its fields.
	 */
	public Move() {
	}

	public Move(float x, float y, float vx, float vy) {
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
	}
}
