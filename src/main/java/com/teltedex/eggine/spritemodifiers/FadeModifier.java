/*
 * Fades a sprite's alpha between 1 and 0 in alternating directions, beginning with a fade-out.
 * Each update changes alpha by the time elapsed since the previous update divided by
 * timeToComplete. Each time alpha reaches either end, one loop is used up. When loops reaches
 * zero, the modifier calls the finished handler and expires.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import javax.microedition.khronos.opengles.GL10;

public class FadeModifier extends SpriteModifier
{
	private long lastUpdate;
	private long now;
	private long timeDiff;
	private float modifier;
	private int time;
	private int loops;
	
	public boolean fadingOut;

	public FadeModifier(int timeToComplete, int loops)
	{
		this(timeToComplete, loops, null);
	}
	
	public FadeModifier(int timeToComplete, int loops, AnimationHandler finishedHandler)
	{
		this.finishedHandler = finishedHandler;
		this.time = timeToComplete;
		this.loops = loops;
		this.fadingOut = true;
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
		if (loops == 0)
		{
			// We're done!
			if (this.finishedHandler != null) this.finishedHandler.done();
			this.expired = true;
		}
		else
		{
			now = Eggine.getTime();
			timeDiff = now - lastUpdate;
			
			// The step size is the elapsed time over the total time. With time 1000 and a 20 ms
			// frame, alpha moves by 0.02, so a full fade from 1 to 0 takes about 1000 ms.
			modifier = (float)timeDiff / (float)time;
			
			if (this.fadingOut)
			{
				sprite.alpha -= modifier;
				
				if (sprite.alpha <= 0f)
				{
					sprite.alpha = 0f;
					this.fadingOut = false;
					
					// Each half cycle uses one loop, so loops 2 means one fade-out and then one
					// fade-in. Any negative count is never decremented, so the fading never ends.
					if (loops > -1) loops--;
				}
			}
			else
			{
				sprite.alpha += modifier;
				
				if (sprite.alpha >= 1f)
				{
					sprite.alpha = 1f;
					this.fadingOut = true;
					
					if (loops > -1) loops--;
				}
			}
			
			lastUpdate = now;
		}
	}
}
