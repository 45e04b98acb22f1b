package com.teltedex.eggine.emitters;

import com.teltedex.eggine.Emitter;
import com.teltedex.eggine.Texture;

import org.apache.commons.pool.ObjectPool;

/**
 * Emitter class for emitting particles all at once and then "dying".
 *
 */
public class BurstEmitter extends Emitter {
	int count;
	private boolean exploded = false;

	public BurstEmitter(float x, float y, int particleLength, int rate, float strength, Texture texture, ObjectPool particlePool) {
		super(x, y, particleLength, rate, strength, texture, particlePool);
	}

	@Override
	public void updateMovement() {
		// The burst happens only on the first update; later updates only wait for the particles to
		// run out.
		if(!exploded) {
			exploded = true;
			//spawn #rate particles, then die
			for(int i = 0; i < rate; i++) {
				spawn();
			}
		}

		// The emitter dies once every particle it spawned is gone.
		if(particles.size() == 0) {
			dead = true;
		}
	}
}
