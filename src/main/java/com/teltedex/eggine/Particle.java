/*
 * A sprite that moves by velocity and acceleration and is reused through a pool. init() resets
 * every per-use field before a pooled object is handed out again. updateMovement() advances
 * velocity, then position, by the time elapsed since lastUpdate, and then runs the Sprite update.
 */
package com.teltedex.eggine;

import com.teltedex.eggine.utils.Point;

public abstract class Particle extends Sprite {
	protected float timeDiffModifier;
	protected long timeDiff;
	
	public float velocityX,
	velocityY,
	accelerationX,
	accelerationY;
	
	public abstract void update();
	
	
	/**
	 * Sets the size from the new texture and empties the modifier list, so nothing from an earlier
	 * use of this pooled object carries over.
	 */
	public void init(Texture texture) {
		// Reset key variables
		this.dead = false;
		this.position.x = 0;
		this.position.y = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.accelerationX = 0;
		this.accelerationY = 0;
		this.red = 1;
		this.green = 1;
		this.blue = 1;
		this.alpha = 1;
		this.scaleX = 1;
		this.scaleY = 1;
		
		this.texture = texture;
		this.lastUpdate = Eggine.getTime();
		this.modifiers.clear();
		this.numModifiers = 0;
		
		this.visible = true;
		this.accelerationY = 0;
		this.accelerationX = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		
		// Defaults
		this.rotation = 0;
		width = texture.width;
		height = texture.height;
		anchor.x = 0;
		anchor.y = 0;
		anchorOffset.x = 0;
		anchorOffset.y = 0;
	}
	

	@Override
	public void updateMovement() {
		// Update position if in motion
		if (accelerationX != 0 || accelerationY != 0 || velocityX != 0 || velocityY != 0) {
			timeDiff = Eggine.getTime() - lastUpdate;
			// Converts elapsed milliseconds to seconds; for example, 16 ms gives 0.016, so a
			// velocity of 100 moves the particle 1.6 units.
			timeDiffModifier = timeDiff / 1000f;
			
			if (accelerationX != 0 || accelerationY != 0) {
				// Velocity is updated before position, so this frame's acceleration already
				// affects this frame's movement.
				velocityX += accelerationX * timeDiffModifier;
				velocityY += accelerationY * timeDiffModifier;
			}
			
			setPosition(position.x + velocityX * timeDiffModifier, position.y + velocityY * timeDiffModifier);
		}
		
		// Call Sprite-level updates
		super.updateMovement();
	}

	
	public void stop() {
		this.velocityX = 0;
		this.velocityY = 0;
		this.accelerationX = 0;
		this.accelerationY = 0;
	}
	
	
	public void setAcceleration(float x, float y) {
		this.accelerationX = x;
		this.accelerationY = y;
	}
	
	
	public void accelerate(float x, float y) {
		this.accelerationX += x;
		this.accelerationY += y;
	}
	
	
	public void setVelocity(float x, float y) {
		this.velocityX = x;
		this.velocityY = y;
	}
	
	
	public void addVelocity(float x, float y) {
		this.velocityX += x;
		this.velocityY += y;
	}
	
	public abstract void setTime(int particleLength);
}
