package com.teltedex.eggine.handlers;

/**
 * A basic AnimationHandler, with callbacks for performing actions when a 
 * Sprite finishes one loop, or the entire Animation.
 */
public abstract class AnimationHandler {
	/**
	 * Called at the end of each loop with the loop time still left.
	 */
	public abstract void endOfLoop(int loopTimeLeft);
	public abstract void done();
}
