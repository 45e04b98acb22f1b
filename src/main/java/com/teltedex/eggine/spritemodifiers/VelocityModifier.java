/*
 * Moves a sprite at a constant velocity in pixels per second, using the real time between updates
 * so the speed does not depend on frame rate. It never expires.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class VelocityModifier extends SpriteModifier
{
	private long lastUpdate = 0;
	private long now;
	private float vx;
	private float vy;
	
	public VelocityModifier(float xPixelsPerSec, float yPixelsPerSec, AnimationHandler finishedHandler)
	{
		this.vx = xPixelsPerSec;
		this.vy = yPixelsPerSec;
	}

	public VelocityModifier(float xPixelsPerSec, float yPixelsPerSec)
	{
		this(xPixelsPerSec, yPixelsPerSec, null);
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.lastUpdate = Eggine.getTime();
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		now = Eggine.getTime();
		
		// Milliseconds become seconds before being multiplied by the velocity. For example, at 120
		// pixels per second, a 16 ms frame moves the sprite 1.92 pixels.
		float dt = (float)(now - lastUpdate) / 1000f;
		
		sprite.moveBy(vx * dt, vy * dt);

		lastUpdate = now;
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}
	
}
