package com.teltedex.eggine.handlers;

/**
 * An interface for an InputHandler.
 *
 */
public interface InputHandler {
	/**
	 * Coordinates are whatever the TouchHandler was given.
	 */
	public void onTouchDown(int x, int y);
	public void onTouchUp(int x, int y);
	public void onTouchMove(int x, int y);
	public void onDoubleTouch();
}
