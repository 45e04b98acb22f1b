/*
 * Waits the given number of milliseconds after being attached, then adds a wrapped modifier to the
 * same sprite and expires. The finished handler fires when the wrapped modifier is handed over,
 * not when that modifier finishes.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

/**
 * Use to start a modifier after a delay.
 *
 */
public class DelayedModifier extends SpriteModifier
{
	private SpriteModifier modifier;
	private long startTime;
	private long delay;
	
	public DelayedModifier(long delay, SpriteModifier m)
	{
		this(delay, m, null);
	}
	
	public DelayedModifier(long delay, SpriteModifier m, AnimationHandler finishedHandler)
	{
		this.modifier = m;
		this.delay = delay;
		this.finishedHandler = finishedHandler;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.startTime = Eggine.getTime();
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}

	@Override
	public void onUpdate(Sprite sprite)
	{
		// The comparison is strictly greater, so a delay of 0 still waits until at least one
		// millisecond has passed since init. A null wrapped modifier simply expires with nothing
		// added.
		if (Eggine.getTime() - startTime > delay)
		{
			if (modifier != null) sprite.addModifier(modifier);
			this.expired = true;
			
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
	}
	
	
}
