/*
 * A mutable 2D coordinate with public x and y fields.
 */
package com.teltedex.eggine.utils;

public class Point {
	public float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
