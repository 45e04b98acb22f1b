/*
 * Scales a sprite up from its attach-time scaleX to maxScale over the first half of
 * timeToComplete, then back down to the starting scale over the second half. Both axes are set to
 * the same value. When the sprite returns to its starting scale, the modifier expires and calls
 * the finished handler.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class GrowShrinkModifier extends SpriteModifier
{
	private float startScale;
	private float maxScale;
	private float scale;
	private boolean maxScaleHit = false;
	private long startTime;
	private long timeDiff;
	private int time;
	
	public GrowShrinkModifier(int timeToComplete, float maxScale, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = timeToComplete;
		this.maxScale = maxScale;
	}

	public GrowShrinkModifier(int timeToComplete, float maxScale)
	{
		this(timeToComplete, maxScale, null);
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.startScale = sprite.scaleX;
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
		
		if (!maxScaleHit)
			scale = this.startScale + ((timeDiff / (time / 2.0F)) * (maxScale - startScale));
		else
			scale = this.maxScale - ((timeDiff / (time / 2.0F)) * (maxScale - startScale));
		
		if (scale > maxScale && !maxScaleHit)
		{
			scale = maxScale;
			maxScaleHit = true;
			// The clock restarts at the peak so the shrinking half measures its own elapsed time
			// from zero.
			startTime = Eggine.getTime();
		}
		
		if (scale < startScale && maxScaleHit)
		{
			scale = startScale;
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
		
		sprite.scale(scale, scale);
	}

}
