/*
 * Hooks into a Sprite: init runs once when the modifier is merged, onUpdate runs each update, and
 * onDraw runs before drawing.
 */
package com.teltedex.eggine;

import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public abstract class SpriteModifier {
	/**
	 * Once set, Sprite removes the modifier after its next onUpdate.
	 */
	public boolean expired = false;

	public AnimationHandler finishedHandler;
	
	public abstract void init(Sprite sprite);
	
	public abstract void onUpdate(Sprite sprite);

	public abstract void onDraw(Sprite sprite, GL10 gl);
}
