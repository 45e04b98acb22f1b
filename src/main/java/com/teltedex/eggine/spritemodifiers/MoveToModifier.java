/*
 * Moves a sprite in a straight line from its position at attach time to a target point over a
 * fixed number of milliseconds. The displacement is worked out once in init. Each update places
 * the sprite at the matching fraction of that displacement. On the frame the time runs out, it
 * expires and calls the finished handler.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

/**
 * Use for creating "smooth" movement.
 *
 */
public class MoveToModifier extends SpriteModifier
{
	private int time;
	private float startX;
	private float startY;
	private float tx;
	private float ty;
	private float dx;
	private float dy;
	private long startTime;

	public MoveToModifier(int time, float tx, float ty)
	{
		this(time, tx, ty, null);
	}
	
	public MoveToModifier(int time, float tx, float ty, AnimationHandler finishedHandler)
	{
		this.time = time;
		this.tx = tx;
		this.ty = ty;
		this.finishedHandler = finishedHandler;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		this.startX = sprite.position.x;
		this.startY = sprite.position.y;
		
		dx = tx - startX;
		dy = ty - startY;
		
		this.startTime = Eggine.getTime();
	}
	
	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}
	
	@Override
	public void onUpdate(Sprite sprite)
	{
		// The fraction is capped at 1, so the last frame lands exactly on the target and the
		// expiry check below is sure to be met. For example, with time 500, moving from (0,0) to
		// (100,50), at 250 ms the sprite is at (50,25).
		float dt = Math.min(((float) (Eggine.getTime() - startTime)) / (float) time, 1f);
		
		sprite.moveTo(startX + (dx * dt), startY + (dy * dt));
		
		if (dt == 1)
		{
			this.expired = true;
			if (this.finishedHandler != null) this.finishedHandler.done();
		}
	}

}
