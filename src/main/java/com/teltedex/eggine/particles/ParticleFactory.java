/*
 * Builds new particles of one given type for a commons-pool object pool, through the type's
 * no-argument constructor.
 */
package com.teltedex.eggine.particles;

import com.teltedex.eggine.Particle;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ParticleFactory extends BasePoolableObjectFactory {
	private Class<? extends Particle> particleType;
	public ParticleFactory(Class<? extends Particle> particleType) {
		this.particleType = particleType;
	}
	
	
	@Override
	public Object makeObject() throws Exception {
		return particleType.newInstance();
	}

}
