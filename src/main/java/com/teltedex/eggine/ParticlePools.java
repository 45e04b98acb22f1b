/*
 * Keeps one StackObjectPool per particle class in a static map. The pool and its ParticleFactory
 * are created on the first request for that class, and later requests return the same pool.
 */
package com.teltedex.eggine;

import com.teltedex.eggine.particles.ParticleFactory;

import java.util.HashMap;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;

public class ParticlePools {
	private static HashMap<Class<? extends Particle>, ObjectPool> pools = new HashMap<Class<? extends Particle>, ObjectPool>();
	
	public static ObjectPool getPool(Class<? extends Particle> particleType) {
		return getPool(particleType, 50);
	}
	
	
	/**
	 * maxIdle is used only when the pool is first created; later calls for the same class ignore
	 * it.
	 */
	public static ObjectPool getPool(Class<? extends Particle> particleType, int maxIdle) {
		ObjectPool pool = pools.get(particleType);
		if (pool == null) {
			pool = new StackObjectPool(new ParticleFactory(particleType), maxIdle);
			pools.put(particleType, pool);
		}
		
		return pool;
	}
}
