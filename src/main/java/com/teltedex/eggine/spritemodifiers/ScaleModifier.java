/*
 * Scales a sprite in a straight line from its scaleX at attach time to endScale over a fixed
 * number of milliseconds. It passes a single scale value to the sprite on each update. Once the
 * time has passed, it expires and calls the finished handler.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class ScaleModifier extends SpriteModifier
{
	private int time;
	private float startScale;
	private float scaleDiff;
	private float endScale;
	private long startTime;
	
	public ScaleModifier(int time)
	{
		// With no end scale given, the sprite scales back to 1.
		this(time, 1f, null);
	}
	
	public ScaleModifier(int time, float endScale)
	{
		this(time, endScale, null);
	}
	
	public ScaleModifier(int time, float endScale, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = time;
		this.endScale = endScale;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		// Only scaleX is read as the starting scale. For example, starting at 0.5 with endScale 1
		// and time 400, at 200 ms the scale becomes 0.75.
		this.startScale = sprite.scaleX;
		this.scaleDiff = endScale - startScale;
		this.startTime = Eggine.getTime();
	}
	
	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		float amt = (float)(Eggine.getTime() - startTime) / (float) time;
		float scale = Math.min(amt, 1f);
		float levelScale = this.startScale + (this.scaleDiff * scale);
		sprite.scale(levelScale);
		
		if (scale == 1f)
		{
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
	}

}
