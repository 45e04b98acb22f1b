package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.Textures;

public class Pit extends Box2dSprite {
	public Pit(int x, int y){
		super(x, y, Textures.get("pit.png"));

		CircleShape circle = new CircleShape();
		// This is a 49-pixel trigger radius at 32 pixels per unit.
		circle.setRadius(49 / 32.0f);

		// 2. Make up a body definition
		BodyDef bodyDef = new BodyDef();
		// The pit is static and is a sensor. It detects marbles but never deflects them.
		bodyDef.type = BodyDef.BodyType.StaticBody;

		// Set its world position; the sprite stands 44 pixels right of the field's origin
		bodyDef.position.x = (x - Conf.WORLD_OFFSET) / 32.0f;
		bodyDef.position.y = y / 32.0f;

		// 3. Create a body using our definition
		body = cg.world.createBody(bodyDef);
		body.setUserData(this);
	
		// 4. Create a fixture using a shape [and possibly other properties]
		FixtureDef fixture = new FixtureDef();
		fixture.shape = circle;
		fixture.restitution = 1.0f;
		fixture.friction = 0.0f;
		fixture.isSensor = true;
		body.createFixture(fixture);

		// 5. You're done - dispose the shapes you created
		circle.dispose();
	}
}
