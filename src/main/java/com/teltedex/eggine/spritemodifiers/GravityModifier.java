/*
 * Stores horizontal and vertical gravity values and records the time at which it is attached. Its
 * update reads the elapsed time but changes nothing on the sprite, and it never expires.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Currently has no effect on the sprite.
 */
public class GravityModifier extends SpriteModifier
{
	private long lastUpdate;
	private float gravityX;
	private float gravityY;
	
	/**
	 * Creates a GravityModifier with the given vertical gravity.
	 */
	public GravityModifier(float gravityNormal)
	{
		// The single-value form sets horizontal gravity to 0 and uses the given value as vertical
		// gravity.
		this(0, gravityNormal);
	}
	
	public GravityModifier(float x, float y)
	{
		this.gravityX = x;
		this.gravityY = y;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.lastUpdate = Eggine.getTime();
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
	}

	@Override
	public void onUpdate(Sprite sprite)
	{
		long timeDiff = Eggine.getTime() - lastUpdate;
	}

}
