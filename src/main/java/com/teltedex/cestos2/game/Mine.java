package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.Textures;

public class Mine extends Box2dSprite {

	/**
	 * Unlike Marble, this is a float radius with no per-instance override.
	 */
	public static final float RADIUS = 18.0f;
	
	public boolean active = false;
	public boolean isDead = false;
	private int turnCounter = 0;
	
	public Mine(float x, float y) {
		super(x, y, Textures.get("mine_red.png"));
		position.x = x;
		position.y = y;
		// The mine is drawn at once but has no body until activate, so it cannot be triggered at
		// first.
		egg.addSprite(this, 2);
	}

	public void activate() {
		setTexture(Textures.get("mine_green.png"));
		active = true;
		
		CircleShape circle = new CircleShape();
		circle.setRadius(RADIUS / 32.0f);

		// 2. Make up a body definition
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;

		// Set its world position
		bodyDef.position.x = (position.x - Conf.WORLD_OFFSET) / 32.0f;
		bodyDef.position.y = position.y / 32.0f;

		// 3. Create a body using our definition
		body = cg.world.createBody(bodyDef);
		body.setUserData(this);
	
		// 4. Create a fixture using a shape [and possibly other properties]
		FixtureDef fixture = new FixtureDef();
		// A sensor reports overlaps without pushing marbles, so restitution and friction do
		// nothing here.
		fixture.isSensor = true;
		fixture.shape = circle;
		fixture.restitution = 1.0f;
		fixture.friction = 0.0f;
		body.createFixture(fixture);

		// 5. You're done - dispose the shapes you created
		circle.dispose();
	}
	
	public void update() {
		// The mine arms on the 21st update. Calling activate twice would make a second body, and
		// the !active check prevents that.
		turnCounter++;
		
		if (turnCounter > 20 && !active) {
			activate();
		}
	}
}
