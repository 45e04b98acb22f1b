package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;

import javax.microedition.khronos.opengles.GL10;

/**
 * This mod will immediately kill the sprite.
 *
 */
public class KillModifier extends SpriteModifier
{
	/**
	 * The sprite is killed on its first update, not when the modifier is attached.
	 */
	@Override
	public void init(Sprite sprite)
	{
		// Nothing to do here
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		// Nothing to do here..
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		// This sets the flag every update; the modifier never expires by itself.
		sprite.dead = true;
	}

}
