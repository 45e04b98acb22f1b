/*
 * Smoke puff particle: it starts at a tenth of full size, then grows and fades over its lifetime
 * while drifting at -20 on y, and marks itself dead once its modifiers are gone.
 */
package com.teltedex.cestos2.game;

import com.teltedex.eggine.Particle;
import com.teltedex.eggine.spritemodifiers.FadeModifier;
import com.teltedex.eggine.spritemodifiers.GrowModifier;

public class SmokeParticle extends Particle {

	@Override
	public void setTime(int time) {
		scale(0.1f);
		addModifier(new GrowModifier(time, 1.0f));
		addModifier(new FadeModifier(time, 1));
		addVelocity(0, -20);
	}

	@Override
	public void update() {
		if (modifiers.isEmpty()) {
			dead = true;
		}
	}
}
