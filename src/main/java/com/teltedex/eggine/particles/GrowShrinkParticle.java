package com.teltedex.eggine.particles;

import com.teltedex.eggine.Particle;
import com.teltedex.eggine.spritemodifiers.GrowModifier;
import com.teltedex.eggine.spritemodifiers.ShrinkModifier;

public class GrowShrinkParticle extends Particle {
	// Grows to full size, then shrinks.
	private int halfTime;

	@Override
	public void setTime(int time) {
		// time is used for each half, so the full life is about twice time.
		this.halfTime = time;
		scale(0);
		addModifier(new GrowModifier(halfTime, 1));
		// The shrinking is started in update()
	}
	
	@Override
	public void update() {
		// Start shrinking once the grow has reached full scale.
		if (scaleX >= 1) {
			addModifier(new ShrinkModifier(halfTime));
		}
		if (this.modifiers.isEmpty()) {
			dead = true;
		}
	}
}
