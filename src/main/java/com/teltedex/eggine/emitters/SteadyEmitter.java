package com.teltedex.eggine.emitters;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Emitter;
import com.teltedex.eggine.Texture;

import org.apache.commons.pool.ObjectPool;

/**
 * A particle emitter that spawns a number of particles per second 
 * until the emitter is stopped.
 *
 */
public class SteadyEmitter extends Emitter {
	int count;
	private long stopTime = 0L; //never stop
	private int milliBetween;

	public SteadyEmitter(float x, float y, int particleLength, int rate, float strength, Texture texture, ObjectPool particlePool) {
		super(x, y, particleLength, rate, strength, texture, particlePool);
		// A rate of 0 throws ArithmeticException here, and rates above 1000 give 0, which throws
		// in updateMovement. A rate of 20 gives 50 ms between particles.
		this.milliBetween = 1000/rate;
	}
	
	/**
	 * Emitter will send out particles for time milliseconds.
	 * @param time
	 */
	public void setDuration(int time) {
		stopTime = Eggine.getTime() + time;
	}
	
	public void updateMovement() {
		now = Eggine.getTime();
		// After the stop time no more particles spawn, and the emitter dies once the live ones are
		// gone.
		if(stopTime != 0L && now >= stopTime) {
			if(particles.isEmpty())
				dead = true;
		} else {
			timeDiff = now-lastUpdate;
			// The particles owed since the last spawn: 130 ms at 50 ms apart gives 2.
			count = (int)(timeDiff/milliBetween);
			if(count > 0) {
				while(count>0) {
					spawn();
					count--;
				}
				// lastUpdate only moves after a spawn, so time under one interval builds up, but
				// the leftover part of an interval is dropped.
				lastUpdate = now;
			}
		}
	}
}
