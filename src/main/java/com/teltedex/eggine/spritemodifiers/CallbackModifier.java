package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Use a CallbackModifier to run some code after a specific time.
 * <br/>
 * Example:<br/>
 * <div style="margin-left: 8px; padding-left: 8px; border-left: 1px solid #999999;">
 * 		class Player extends Sprite<br/>
 * 		{<br/>
 * 			{<br/>
 * 				this.addModifier(new CallbackModifier(new ModifierCallback()<br/>
 * 				{<br/>
 * 					public void run()<br/>
 * 					{<br/>
 * 						parachute.blow(40);<br/>
 * 					}<br/>
 * 				}, 1000));<br/>
 * 			}<br/>
 * 		}<br/>
 * </div>
 *
 */
public class CallbackModifier extends SpriteModifier
{
	/**
	 * A null callback is allowed; the modifier then only waits and expires.
	 */
	private ModifierCallback cb;
	private long startTime;
	private long delay;
	
	public abstract static class ModifierCallback
	{
		public abstract void run();
	}
	
	public CallbackModifier(ModifierCallback cb, long delayInMS)
	{
		this.cb = cb;
		this.delay = delayInMS;
	}
	
	@Override
	public void init(Sprite sprite)
	{
		// The delay is measured from init, so a modifier built early and attached later still
		// waits the full delay.
		this.startTime = Eggine.getTime();
	}

	@Override
	public void onDraw(Sprite sprite, GL10 gl)
	{
		
	}

	@Override
	public void onUpdate(Sprite sprite)
	{
		// The comparison is strict, so with a delay of 0 the callback fires on the first update
		// where the clock has moved past startTime.
		if (Eggine.getTime() - startTime > delay)
		{
			if (cb != null) cb.run();
			// Expiring after run() means the callback fires once, provided expired modifiers stop
			// receiving updates.
			this.expired = true;
		}
	}
	
	
}
