/*
 * Makes a sprite blink by toggling its visibility each time blinkTime milliseconds pass, counting
 * from when the modifier is attached. An optional timeout stops the blinking: the modifier calls
 * the finished handler and marks itself expired.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class BlinkModifier extends SpriteModifier
{
	private int time;
	private long timeout;
	private long lastBlink;
	private long now;
	
	public BlinkModifier(int blinkTime)
	{
		this(blinkTime, -1, null);
	}

	public BlinkModifier(int blinkTime, long timeout, AnimationHandler finishedHandler)
	{
		// A non-positive timeout means the sprite blinks with no end. A positive timeout is still
		// a length at this point, because lastBlink is zero until init adds the attach time. For
		// example, a timeout of 2000 attached at time 10000 gives a deadline of 12000.
		if (timeout > 0)
		{
			this.timeout = (this.lastBlink + timeout);
		}
		else
		{
			this.timeout = -1;
		}
		
		this.time = blinkTime;
		this.finishedHandler = finishedHandler;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		// Blink timing and the timeout start when the modifier is attached, not when it is
		// constructed.
		this.lastBlink = Eggine.getTime();
		if (this.timeout > 0) this.timeout += this.lastBlink;
	}
	
	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		now = Eggine.getTime();
		
		// The timeout check comes before the blink check. On the frame it expires, the sprite
		// keeps whichever visibility it had at that moment, shown or hidden.
		if (timeout > 0 && now > timeout)
		{
			if (this.finishedHandler != null) this.finishedHandler.done();
			this.expired = true;
		}
		else if (now - lastBlink >= time)
		{
			sprite.visible = (sprite.visible) ? false : true;
			lastBlink = now;
		}
	}
}
