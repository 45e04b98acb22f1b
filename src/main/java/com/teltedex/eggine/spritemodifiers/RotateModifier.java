/*
 * Rotates a sprite from its rotation at attach time to a given end angle in a straight line over a
 * fixed number of milliseconds. It sets the absolute rotation on each update. When the time is up,
 * it expires and calls the finished handler.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class RotateModifier extends SpriteModifier
{
	private int time;
	private float startRot;
	private float rotDiff;
	private float endRot;
	private long startTime;
	
	public RotateModifier(int time, int endRot)
	{
		this(time, endRot, null);
	}
	
	public RotateModifier(int time, int endRot, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = time;
		this.endRot = endRot;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.startRot = sprite.rotation;
		// The difference is taken as is, with no wrapping around 360. For example, going from 350
		// to 10 turns the sprite through -340 degrees rather than +20.
		this.rotDiff = endRot - startRot;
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
		float rot = startRot + (rotDiff * scale);
		sprite.setRotation(rot);
		
		if (scale == 1f)
		{
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
	}

}
