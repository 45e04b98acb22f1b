/*
 * A particle without modifiers that dies once the engine clock passes the time set plus its
 * duration.
 */
package com.teltedex.eggine.particles;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Particle;

public class SimpleParticle extends Particle {
	// Doesn't do much.
	private long endTime;
	
	@Override
	public void setTime(int time) {
		endTime = Eggine.getTime() + time;
	}
	
	@Override
	public void update() {
		if (Eggine.getTime() > endTime) {
			dead = true;
		}
	}
}
