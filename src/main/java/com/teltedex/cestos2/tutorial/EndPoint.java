/*
 * Places a circular tutorial target as a static Box2D sensor at the sprite's position. When hit()
 * is called it vibrates briefly, tints green, adds a FadeModifier, runs the optional callback and
 * asks the game to destroy it.
 */
package com.teltedex.cestos2.tutorial;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.spritemodifiers.FadeModifier;

public class EndPoint extends Box2dSprite {
	public static final int RADIUS = 32;	
	
	private Runnable callback;
	
	public EndPoint(float x, float y, Runnable callback) {
		super(x, y, Textures.get("tutorial_target.png"));
		this.callback = callback;
		egg.addSprite(this, 2);
		
		// Pixels are converted to physics units at 32 pixels per unit
		CircleShape shape = new CircleShape();
		// RADIUS 32 gives a physics radius of 1.0.
		shape.setRadius(RADIUS / 32.0f);
		
		BodyDef bd = new BodyDef();
		bd.type = BodyDef.BodyType.StaticBody;
		// Only x has Conf.WORLD_OFFSET subtracted before the pixel-to-unit scaling; y is scaled
		// directly.
		bd.position.x = (position.x - Conf.WORLD_OFFSET) / 32.0f;
		bd.position.y = position.y / 32.0f;
		body = cg.world.createBody(bd);
		body.setUserData(this);

		FixtureDef fix = new FixtureDef();
		fix.isSensor = true;
		fix.shape = shape;
		fix.restitution = 1.0f;
		fix.friction = 0.0f;
		body.createFixture(fix);
		shape.dispose();
	}
	
	public boolean hit() {
		egg.vibrate(20L);	
		setRGBA(0, 1, 0, 1);
		addModifier(new FadeModifier(1000, 1));
		if (callback != null) {
			callback.run();
		}
		cg.destroy(this);
		return false;
	}
}
