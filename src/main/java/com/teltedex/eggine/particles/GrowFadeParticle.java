/*
 * A particle that starts at zero scale and full alpha, then grows while fading over the given
 * time. It is marked dead once the engine clock passes the time setTime was called plus that
 * duration.
 */
package com.teltedex.eggine.particles;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Particle;
import com.teltedex.eggine.spritemodifiers.FadeModifier;
import com.teltedex.eggine.spritemodifiers.GrowModifier;

public class GrowFadeParticle extends Particle {
	// Fades out and scales up.
	private long endTime;
	
	@Override
	public void setTime(int time) {
		endTime = Eggine.getTime() + time;
		scale(0);
		alpha = 1;
		addModifier(new GrowModifier(time, 1));
		addModifier(new FadeModifier(time, 1));
	}
	
	@Override
	public void update() {
		if (Eggine.getTime() > endTime) {
			dead = true;
		}
	}
}
