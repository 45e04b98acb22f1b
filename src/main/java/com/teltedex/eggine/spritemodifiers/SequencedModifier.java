/*
 * Runs a queue of modifiers one at a time. It removes each one from the front of the given list,
 * adds it to the sprite and waits for it to report done before starting the next. When the list is
 * empty and nothing is running, it calls its own finished handler and expires. The list passed in
 * is emptied in the process.
 */
package com.teltedex.eggine.spritemodifiers;

import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.SpriteModifier;
import com.teltedex.eggine.handlers.AnimationHandler;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Use to run modifiers one after another.
 *
 */
public class SequencedModifier extends SpriteModifier
{
	private LinkedList<SpriteModifier> modifiers;
	private SpriteModifier currentModifier = null;
	/**
	 * Clearing currentModifier here is the only way the next queued modifier gets started. A child
	 * that never calls done, such as SpinModifier, holds the sequence at that step indefinitely.
	 */
	private AnimationHandler sequenceHandler = new AnimationHandler()
	{
		public void done()
		{
			currentModifier = null;
		}
		
		public void endOfLoop(int remainingLoops)
		{
			// Loop events are ignored.
		}
	};
	
	public SequencedModifier(LinkedList<SpriteModifier> mods)
	{
		this(mods, null);
	}
	
	public SequencedModifier(LinkedList<SpriteModifier> mods, AnimationHandler finishedHandler)
	{
		this.modifiers = mods;
		this.finishedHandler = finishedHandler;
	}
	
	@Override
	public void init(Sprite sprite){}

	@Override
	public void onDraw(Sprite sprite, GL10 gl){}

	@Override
	public void onUpdate(Sprite sprite)
	{
		if (currentModifier == null && modifiers.size() > 0)
		{
			SpriteModifier mod = modifiers.remove(0);
			// Any finished handler the child already had is replaced, so only the sequence hears
			// when the child finishes.
			mod.finishedHandler = this.sequenceHandler;
			sprite.addModifier(mod);
			currentModifier = mod;
		}
		
		// An empty list expires on the first update. After the last child finishes, the sequence
		// expires on the following update.
		if (modifiers.isEmpty() && currentModifier == null)
		{
			if (this.finishedHandler != null) this.finishedHandler.done();
			this.expired = true;
		}
	}
	
	
}
