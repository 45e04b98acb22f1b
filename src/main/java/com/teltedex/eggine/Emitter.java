package com.teltedex.eggine;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.apache.commons.pool.ObjectPool;

/**
 * Base for particle sources. Particles are borrowed from a shared pool on spawn and returned to it
 * when they die or the emitter is cleared.
 */
public abstract class Emitter extends Node {
	protected static final Random rand = new Random();
	
	// Particles
	protected ArrayList<Particle> particles;
	
	// direction
	protected float vx, vy, tolerance;
	
	// Timing
	protected long lastUpdate, timeDiff, now;
	
	// Texture
	protected Texture texture;
	
	// Eggine
	protected Eggine egg;
	
	// Misc
	protected ObjectPool particlePool;
	/**
	 * Scratch values reused by setVelocity so that spawning allocates nothing.
	 */
	protected float tmpstr, tmpvx, tmpvy;
	
	// Settings
	public int particleLength, timeDecay;
	/**
	 * Cached half of strength, so a random component in [0, strength) can be centred on zero.
	 */
	public float strength, halfStrength;
	
	protected int i, rate;
	
	public boolean pendingClear = false,
	useDrawTexture = false,
	useVBO = false,
	randomlyRotate = false;

	public Emitter(float x, float y, int particleLength, int rate, float strength, Texture texture, ObjectPool pool) {
		// Init arrays
		particles = new ArrayList<Particle>();
		
		// Set up attributes
		this.x = x;
		this.y = y;
		this.particleLength = particleLength;
		this.rate = rate;
		this.texture = texture;
		this.strength = strength;
		this.halfStrength = strength / 2;
		
		// Aquire Eggine
		egg = Eggine.getShared();
		
		// Init timer
		lastUpdate = Eggine.getTime();
		
		// Whether to use specific techniques
		useDrawTexture = egg.useDrawTexture;
		useVBO = egg.useVBO;
		
		// Special objects
		particlePool = pool;
	}
	
	
	/**
	 * Only sets a flag. The particles are returned to the pool during the next drawFrame pass.
	 */
	public void clear() {
		pendingClear = true;
	}
	
	
	/**
	 * A zero vx and vy means undirected spawning. Tolerance scales the random spread that is added
	 * to the direction.
	 */
	public void setDirectional(float vx, float vy, float tolerance) {
		this.vx = vx;
		this.vy = vy;
		this.tolerance = tolerance;
	}
	
	
	public void addParticle(Particle particle) {
		particles.add(particle);
	}
	
	
	/**
	 * Any pool or init failure is swallowed, so a failed spawn just produces no particle.
	 */
	public void spawn() {
		try {
			Particle p = (Particle) particlePool.borrowObject();
			p.init(texture);
			
			setPosition(p);
			setVelocity(p);
			
			if (randomlyRotate)
				p.rotate(rand.nextInt(360));
			
			p.setTime(particleLength);
			addParticle(p);
		} catch (Exception e) {}
	}
	
	
	protected void setPosition(Particle p) {
		p.setPosition(x, y);
	}
	
	
	protected void setVelocity(Particle p) {
		if (vx == 0 && vy == 0) {
			// Each axis is uniform in [-strength/2, strength/2). For example, strength 10 gives -5
			// up to just under 5.
			tmpvx = rand.nextFloat() * strength - halfStrength;
			tmpvy = rand.nextFloat() * strength - halfStrength;
		} else {
			// The speed factor is capped at half the strength, so about half of all spawns share
			// that top speed.
			tmpstr = Math.min(0.5f, rand.nextFloat()) * strength;
			tmpvx = vx * tmpstr + (rand.nextFloat() * strength - halfStrength) * tolerance;
			tmpvy = vy * tmpstr + (rand.nextFloat() * strength - halfStrength) * tolerance;
		}
		
		p.setVelocity(tmpvx, tmpvy);
	}

	
	
	/**
	 * These are fields rather than locals, so the per-frame loop creates no new references.
	 */
	private Particle p;
	private Iterator<Particle> pit;
	
	
	@Override
	public void drawFrame(GL10 gl) throws Exception {
		// Bind the texture
		if (egg.lastBoundTexture != texture.id) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id);
			egg.lastBoundTexture = texture.id;
		}
		
		// Reset the MVM
		gl.glLoadIdentity();
		
		// The cast assumes the context implements GL11, even when VBOs are off.
		GL11 gl11 = (GL11) gl;
		
		// Assume we haven't set the buffer pointers yet
		boolean setBuffers = false;
		
		// Update the particles' movement first
		pit = particles.iterator();
		while (pit.hasNext()) {
			p = pit.next();
			if (p != null) {
				p.updateMovement();
				p.update();
				// A pending clear recycles every particle in this single pass; it is reset after
				// the pass, so later spawns are drawn.
				if (p.dead || pendingClear) {
					// Particle is dead or cleared; put it back in the pool and remove it from the particle list.
					particlePool.returnObject(p);
					// Removal has to go through the iterator; removing from the list directly
					// would throw ConcurrentModificationException.
					pit.remove();
					
					continue;
				} else if (p.numModifiers > 0) {
					// Apply shader modifiers
					for (int i = 0; i < p.numModifiers; i++) {
						p.sm = p.modifiers.get(i);
						if (p.sm != null)
							p.sm.onDraw(p, gl);
					}
				}
				
				// Apply colors
				gl.glColor4f(p.red, p.green, p.blue, p.alpha);
				
				// Quick draw the texture
				if (useDrawTexture && p.rotation == 0 && p.scaleX == 1 && p.scaleY == 1) {
					gl11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, texture.crop, 0);
					((GL11Ext) gl).glDrawTexfOES(p.position.x * Eggine.screenScaleX + Eggine.screenOffsetX - p.anchorOffset.x, p.position.y * Eggine.screenScaleY + Eggine.screenOffsetY - p.anchorOffset.y, 0, p.width, p.height);
					// glDrawTexfOES can't rotate or scale, so it is only used for unrotated
					// particles at unit scale.
					continue;
				}
				
				// Reset the MVM
				gl.glLoadIdentity();
				
				// Rotate and translate the MVM for this particle
				if (p.rotation != 0) {
					// Rotation is about the particle's screen position: translate there, rotate,
					// then translate back. Y is flipped through Eggine.height.
					gl.glTranslatef(p.position.x * Eggine.screenScaleX + Eggine.screenOffsetX, Eggine.height - p.position.y * Eggine.screenScaleY + Eggine.screenOffsetY, 0.0f);
					gl.glRotatef(p.rotation, 0.0f, 0.0f, 1.0f);
					gl.glTranslatef(-(p.position.x * Eggine.screenScaleX + Eggine.screenOffsetX), -(Eggine.height - p.position.y * Eggine.screenScaleY + Eggine.screenOffsetY), 0.0f);
				}
				
				gl.glTranslatef(p.position.x * Eggine.screenScaleX + p.offsetX + Eggine.screenOffsetX - p.anchorOffset.x, Eggine.height - p.position.y * Eggine.screenScaleY + p.offsetY + Eggine.screenOffsetY - p.anchorOffset.y, 0.0f);
				
				// Scale by particle w & h
				gl.glScalef(p.width * p.scaleX, p.height * p.scaleY, 0.0f);
				
				// Push it!
				if (useVBO) {
					// Buffer pointers are shared by all particles of this emitter's texture, so
					// they are bound once per frame.
					if (setBuffers == false) {
						// Buffer setup
						if (texture.needsHardwareBuffer())
							texture.generateHardwareBuffers();
						
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, Texture.mVertBufferIndex);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texture.mTextureBufferIndex);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, Texture.mIndexBufferIndex);			
						
						// Set the flag
						setBuffers = true;
					}
					gl11.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, 0);
				} else {
					if (setBuffers == false) {
						// Configure buffers.
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Texture.mVertexBuffer);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mTextureBuffer);
						
						// Set the flag
						setBuffers = true;
					}
					gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, Texture.mIndexBuffer);
				}
			}
		}
		
		pendingClear = false;
		
		// Cleanup
		if (useVBO) {
			// Unbinding afterwards stops later client-array draws from reading these VBOs.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}
	
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
