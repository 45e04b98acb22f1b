/*
 * A particle that fades out over the given time and marks itself dead once no modifiers remain.
 */
package com.teltedex.eggine.particles;

import com.teltedex.eggine.Particle;
import com.teltedex.eggine.spritemodifiers.FadeModifier;

public class DecayParticle extends Particle {
	
	// It just disappears.
	@Override
	public void setTime(int time) {
		addModifier(new FadeModifier(time, 1));
	}
	
	@Override
	public void update() {
		if (this.modifiers.isEmpty()) {
			dead = true;
		}
	}
}
