/*
 * Fades a sprite's red, green, blue and alpha values in a straight line from the values they hold
 * at attach time to a target color over a fixed number of milliseconds. Once the full time has
 * passed, it calls the finished handler and expires. The target is given as 0–255 integers and
 * stored as 0–1 floats to match the sprite's color fields.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

/**
 * Causes the Sprite's color-mask values to converge to the given mask over time.
 *
 */
public class ColorFadeModifier extends SpriteModifier
{
	public float startR;
	public float startG;
	public float startB;
	public float startA;
	
	public float endR;
	public float endG;
	public float endB;
	public float endA;
	
	public float diffR;
	public float diffG;
	public float diffB;
	public float diffA;
	
	private long startTime;
	private int time;

	public ColorFadeModifier(int time, int endR, int endG, int endB, int endA)
	{
		this(time, endR, endG, endB, endA, null);
	}
	
	public ColorFadeModifier(int time, int endR, int endG, int endB, int endA, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.set(time, endR, endG, endB, endA);
	}
	
	/**
	 * Sets new parameters for the modifier.
	 */
	public void set(int time, int endR, int endG, int endB, int endA)
	{
		this.time = time;
		// Each channel is divided by 255, so 255 becomes 1.0 and 128 becomes about 0.502.
		this.endR = (float)endR / 255f;
		this.endG = (float)endG / 255f;
		this.endB = (float)endB / 255f;
		this.endA = (float)endA / 255f;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.startTime = Eggine.getTime();
		this.startR = sprite.red;
		this.startG = sprite.green;
		this.startB = sprite.blue;
		this.startA = sprite.alpha;
		
		// The per-channel differences are fixed here. If set is called after init, the new time
		// takes effect, but the running fade keeps heading toward the target that was captured at
		// init.
		diffR = endR - startR;
		diffG = endG - startG;
		diffB = endB - startB;
		diffA = endA - startA;
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		long timeDiff = Eggine.getTime() - startTime;
		float amt = (float)timeDiff / (float)time;
		
		// The fraction is capped at 1 so the color never goes past the target. For example, with
		// time 1000, 250 ms elapsed, start alpha 1 and end alpha 0, the percent is 0.25 and alpha
		// becomes 0.75.
		float percent = Math.min(amt, 1f);
		
		// Linear convergence
		
		float addR = startR + (percent * diffR);
		float addG = startG + (percent * diffG);
		float addB = startB + (percent * diffB);
		float addA = startA + (percent * diffA);
		sprite.setRGBA(addR, addG, addB, addA);
		
		if (percent == 1f)
		{
			if (this.finishedHandler != null) this.finishedHandler.done();
			this.expired = true;
		}
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
	}
}
