/*
 * Shrinks a sprite in a straight line from its scaleX at attach time down to endScale over a fixed
 * number of milliseconds. When the scale reaches endScale or drops below it, the value is clamped,
 * the modifier expires and the finished handler is called. Without an end scale, it shrinks to 0.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class ShrinkModifier extends SpriteModifier
{
	private float startScale;
	private float endScale;
	private float scaleDiff;
	private float scale;
	private long startTime;
	private long timeDiff;
	private int time;
	
	public ShrinkModifier(int timeToComplete)
	{
		this(timeToComplete, 0f, null);
	}
	
	public ShrinkModifier(int timeToComplete, float endScale)
	{
		this(timeToComplete, endScale, null);
	}
	
	public ShrinkModifier(int timeToComplete, float endScale, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = timeToComplete;
		this.endScale = endScale;
	}

	@Override
	public void init(Sprite sprite)
	{
		this.startScale = sprite.scaleX;
		this.scaleDiff = this.startScale - this.endScale;
		this.startTime = Eggine.getTime();
	}
	
	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		timeDiff = Eggine.getTime() - startTime;
		
		// For example, with start scale 2, end scale 0.5 and time 1000, at 500 ms the scale is 2 -
		// 0.5 × 1.5 = 1.25.
		scale = this.startScale - (((float)timeDiff / (float)time) * this.scaleDiff);
		
		// If endScale is at or above the starting scale, this test is met on the first update. The
		// sprite then jumps to endScale and the modifier expires.
		if (scale <= endScale)
		{
			scale = endScale;
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
		sprite.scale(scale);
	}

}
