package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class GrowModifier extends SpriteModifier
{
	private float startScale;
	private float endScale;
	private float scale;
	private long startTime;
	private long timeDiff;
	private int time;
	
	public GrowModifier(int timeToComplete, float endScale)
	{
		this(timeToComplete, endScale, null);
	}
	
	public GrowModifier(int timeToComplete, float endScale, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = timeToComplete;
		this.endScale = endScale;
	}

	@Override
	public void init(Sprite sprite)
	{
		// Only scaleX is read as the starting size; the sprite is then scaled uniformly.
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
		
		// The elapsed fraction of the duration times the gap from the start scale to endScale is
		// added on top of the start scale, growing or shrinking.
		scale = this.startScale + (((float)timeDiff / (float)time) * (endScale - startScale));
		
		// Once the duration has passed the scale is pinned at endScale, and the modifier expires on
		// the same update.
		if (timeDiff >= time)
		{
			scale = endScale;
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
		// The scale is applied even on the final update, so the sprite ends exactly at endScale.
		sprite.scale(scale, scale);
	}

}
