/*
 * A player's playing piece: a dynamic Box2D circle of radius 18 pixels (18/32 physics units, at 32
 * pixels per unit) with restitution 1 and no friction, plus a shadow sprite. The aimed velocity
 * lives in v. setVelocity clamps it and redraws an arrow made of a body and a head sprite, and
 * clearVelocityArrow removes both. update() must run each frame to keep the turn arrow, the smoke
 * emitter and the shadow following the marble. getMove and loadMove carry the velocity to and from
 * a turn's Move record, and kill() retires the piece once.
 */
package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.cestos2.utils.Vector;
import com.teltedex.cestos2server.Move;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.ParticlePools;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.emitters.SteadyEmitter;
import com.teltedex.eggine.spritemodifiers.FadeModifier;
import com.teltedex.eggine.spritemodifiers.ShrinkModifier;
import com.teltedex.eggine.utils.Point;

public class Marble extends Box2dSprite {
	
	public final static int RADIUS = 18;
	/**
	 * Aimed velocity in pixels; mag is only current after v.getMag() is called, which every writer
	 * in this class does.
	 */
	public Vector v = new Vector(0.0f, 0.0f);
	private SteadyEmitter smokeEmitter = null;
	private Sprite arrow = null;
	private Sprite velocityArrow = null;
	private Sprite velocityArrowHead = null;
	private Sprite deadMarble = null;
	private Sprite shadow = null;
	public boolean dead = false; 
	public int radius = RADIUS;
	/**
	 * Index of the owning player, the same index that picks the marble's texture in the
	 * constructor.
	 */
	public int owner = 0;

	public Marble(int x, int y, int player) {
		super(x, y, CestosGame.getShared().getPlayerTexture(player));
		owner = player;
		// The shadow offset of (14, -14) is the same one update() keeps as the marble moves.
		shadow = new Sprite(x + Conf.WORLD_OFFSET + 14, y - 14, Textures.get("marble_shadow.png"));
		egg.addSprite(shadow, 3);
		
		CircleShape circle = new CircleShape();
		circle.setRadius(radius / 32.0f);

		// 2. Make up a body definition
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		// Rotation is fixed so the body never spins, and with zero friction below, contacts only
		// change its linear velocity.
		bodyDef.fixedRotation = true;

		// Set its world position
		bodyDef.position.x = x / 32.0f;
		bodyDef.position.y = y / 32.0f;

		// 3. Create a body using our definition
		body = cg.world.createBody(bodyDef);
		// User data lets code holding the Box2D body get back to this Marble.
		body.setUserData(this);
	
		// 4. Create a fixture using a shape [and possibly other properties]
		FixtureDef fixture = new FixtureDef();
		fixture.shape = circle;
		// Restitution 1 makes bounces lose no speed.
		fixture.restitution = 1.0f;
		fixture.friction = 0.0f;
		body.createFixture(fixture);

		// 5. You're done - dispose the shapes you created
		circle.dispose();
	}
	
	/**
	 * Shows a fading pointer at this marble: above y = 240 it is placed 32 pixels below and
	 * flipped vertically, otherwise 32 pixels above. update() keeps the same rule as the marble
	 * moves.
	 */
	public void startArrow() {
		
		if (position.y > 240.0f) {
			arrow = new Sprite(position.x + Conf.WORLD_OFFSET, position.y - 32, Textures.get("arrow.png"));
			arrow.scale(1, -1);
		} else {
			arrow = new Sprite(position.x + Conf.WORLD_OFFSET, position.y + 32, Textures.get("arrow.png"));
		}
		
		arrow.addModifier(new FadeModifier(1000, (-1)));
		egg.addSprite(arrow, 6);
	}

	public void setVelocity(float x, float y) {
		v.x = x;
		v.y = y;
		
		// getMag() refreshes v.mag, which the clamp below reads.
		v.getMag();
		// clamp the velocity to a maximum magnitude of 100
		if (v.mag > 100.0f) {
			// Both components are scaled by 100 / mag: for example (120, 160) has mag 200 and
			// becomes (60, 80) with mag 100.
			float ny = 100.0f * (v.y / v.mag);
			v.x = (v.x / v.mag) * 100.0f;
			v.y = ny;
			v.getMag();
		}
		
		setVelocityArrow();
	}
	
	public void setVelocityArrow() {
		// Converts the angle of v into the sprite's rotation: (0, 100) gives atan2 of 90 degrees
		// and so rotation 0, while (100, 0) gives rotation 90.
		float rotation = (float) (-Math.toDegrees(Math.atan2(v.y, v.x)) + 90);
		
		// The two arrow sprites are created on first use and afterwards only rescaled, rotated and
		// moved, until clearVelocityArrow drops them.
		if (velocityArrow == null) {
			velocityArrow = new Sprite(position.x, position.y, Textures.get("arrowbody.png"));
			velocityArrow.useAA = true;
			velocityArrow.setAnchor(new Point(0.5f, 0.0f));
			// Length follows speed: at the clamped maximum of 100 the Y scale is -screenScaleX,
			// and at 50 it is half that.
			velocityArrow.scale(1, -v.mag * Eggine.screenScaleX / 100.0f);
			velocityArrow.setRotation(rotation);
			// The head sits at the velocity's tip, position + v, turned 180 degrees from the body.
			velocityArrowHead = new Sprite(position.x + v.x, position.y + v.y, Textures.get("arrowhead.png"));
			velocityArrowHead.setRotation(180 + rotation);
			egg.addSprite(velocityArrow, 4);
			egg.addSprite(velocityArrowHead, 4);
		} else {
			velocityArrow.scale(1, -v.mag * Eggine.screenScaleX / 100.0f);	
			velocityArrow.setRotation(rotation);
			velocityArrowHead.moveTo(position.x + v.x, position.y + v.y);
			velocityArrowHead.setRotation(180 + rotation);
		}
	}
	
	public void clearVelocityArrow() {
		// Both arrow sprites are created and cleared together, so checking one covers both, and a
		// repeated call does nothing.
		if (velocityArrow != null) {
			egg.removeSprite(velocityArrow);
			egg.removeSprite(velocityArrowHead);
			velocityArrow = null;
			velocityArrowHead = null;
		}
	}
	
	public void update() {
		// The turn arrow is only repositioned while the marble lives; crossing y = 240 moves it to
		// the other side and flips its vertical scale.
		if (arrow != null && !dead) {
			if (position.y > 240.0f) {
				arrow.moveTo(position.x, position.y - 32);
				if (arrow.scaleY == 1) {
					arrow.scale(1, -1);
				}
			} else {
				arrow.moveTo(position.x, position.y + 32);
				if (arrow.scaleY == -1) {
					arrow.scale(1, 1);
				}
			}
		}
		
		if (smokeEmitter != null) {
			// Once the emitter reports dead, the reference is dropped; until then the emitter
			// trails the marble.
			if (smokeEmitter.dead) {
				smokeEmitter = null;
			} else {
				smokeEmitter.x = position.x;
				smokeEmitter.y = position.y;
			}
		}
		
		if (shadow != null) {
			shadow.moveTo(position.x + 14, position.y - 14);
		}
	}
	
	public void kill() {
		kill(0, 0);
	}
	
	public void kill(float vx, float vy) {
		// The dead flag means the body is destroyed and the sprites are swapped only on the first
		// call.
		if (!dead) {
			egg.vibrate(40);
			dead = true;
			cg.destroy(this);
			egg.removeSprite(this.arrow, 6);
			egg.removeSprite(this);
			// A separate sprite with the same texture shrinks away over 1250 ms in place of the
			// removed live sprite.
			deadMarble = new Sprite(position.x, position.y, texture);
			deadMarble.addModifier(new ShrinkModifier(1250));
			egg.addSprite(deadMarble);
			egg.removeSprite(shadow);
		}
	}
	
	public void addSmoke() {
		// The smoke runs for 1000 ms and follows the marble through update().
		smokeEmitter = new SteadyEmitter(position.x, position.y, 750, 10, 30.0f, Textures.get("smoke.png"), ParticlePools.getPool(SmokeParticle.class));
		smokeEmitter.setDuration(1000);	
		egg.addEmitter(smokeEmitter, 4);
	}

	public Move getMove() {
		// Position and current aimed velocity are what a turn carries for this marble.
		return new Move(position.x, position.y, v.x, v.y);
	}
	
	public void loadMove(Move m) {
		// Only the velocity is taken from the move; the marble's position stays as it is.
		v.x = m.vx;
		v.y = m.vy;
		v.getMag();
	}
}
