/*
 * A sprite that adds itself to the engine on layer 2 and starts fully transparent under a
 * FadeModifier whose fadingOut is false; kill() adds a second FadeModifier whose done() handler
 * removes the sprite.
 */
package com.teltedex.cestos2.game;

import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.handlers.AnimationHandler;
import com.teltedex.eggine.spritemodifiers.FadeModifier;

public class Target extends Sprite {
	private FadeModifier fade = null;
	
	public Target(float x, float y) {
		super(x, y, Textures.get("target.png"));
		
		egg.addSprite(this, 2);
		
		alpha = 0.0f;
		
		fade = new FadeModifier(1500, 1);
		fade.fadingOut = false;
		addModifier(fade);
	}
	
	public void kill() {
		addModifier(new FadeModifier(1500, 1, new AnimationHandler() {
			public void endOfLoop(int loop) { }
			public void done() {
				egg.removeSprite(Target.this);
			}
		}));
	}
}
