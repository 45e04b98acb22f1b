/*
 * Rotates a sprite continuously at a fixed rate in degrees per second, based on the real time
 * between updates. It never expires.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;

import javax.microedition.khronos.opengles.GL10;

public class SpinModifier extends SpriteModifier
{
	private long lastUpdate;
	private float timeDiff;
	private float degPerSec;

	public SpinModifier(float degreesPerSec)
	{
		this.degPerSec = degreesPerSec;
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
		// Elapsed milliseconds are turned into seconds. For example, at 90 degrees per second, a
		// 20 ms frame turns the sprite by 1.8 degrees.
		timeDiff = (float)(Eggine.getTime() - lastUpdate) / 1000f;
		sprite.rotate(degPerSec * timeDiff);
		lastUpdate = Eggine.getTime();
	}

}
