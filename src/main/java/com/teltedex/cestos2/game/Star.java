/*
 * Collectible star in bronze, silver or gold: a static sensor circle of radius 16 pixels (half a
 * physics unit) that sparkles from creation with a steady emitter of small stars. hit() acts only
 * once: it vibrates, destroys the body, removes the sprite and bursts particles with the matching
 * small texture.
 */
package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.ParticlePools;
import com.teltedex.eggine.Texture;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.emitters.BurstEmitter;
import com.teltedex.eggine.emitters.SteadyEmitter;
import com.teltedex.eggine.particles.GrowShrinkParticle;

import java.util.Random;

public class Star extends Box2dSprite {

	public static final int RADIUS = 16;
	public static final int BRONZE = 1;
	public static final int SILVER = 2;
	public static final int GOLD = 3;
	
	public int type = 0;
	public boolean beenHit = false;
	
	public Star(float x, float y, int type) {
		// The texture is chosen below from type; any type other than 1 to 3 leaves it unset.
		super(x, y, null);
		
		if (type == BRONZE) {
			this.setTexture(Textures.get("star_bronze.png"));
		} else if (type == SILVER) {
			this.setTexture(Textures.get("star_silver.png"));
		} else if (type == GOLD) {
			this.setTexture(Textures.get("star_gold.png"));
		}
		
		this.type = type;
		
		egg.addSprite(this, 2);

		CircleShape circle = new CircleShape();
		circle.setRadius(RADIUS / 32.0f);

		// 2. Make up a body definition
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;

		// Set its world position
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
		// As a sensor it detects a marble passing through without deflecting it.
		fixture.isSensor = true;
		body.createFixture(fixture);

		// 5. You're done - dispose the shapes you created
		circle.dispose();
		addEmitter();
	}

	public void hit() {
		// beenHit makes a second call do nothing.
		if (!beenHit) {
			egg.vibrate(10);
			beenHit = true;
			cg.destroy(this);
			egg.removeSprite(this);
			addExplodeEmitter();
		}
	}
	
	public void addEmitter() {
		Random rand = new Random();
		Texture t = null;
		if (type == GOLD) {
			t = Textures.get("star_gold_small.png");
		} else if (type == SILVER) {
			t = Textures.get("star_silver_small.png");
		} else if (type == BRONZE) {
			t = Textures.get("star_bronze_small.png");
		}
		// The emitter arguments are randomised per star within the ranges 300 to 699, 10 to 24 and
		// 75 to 124, and the run lasts 750 to 1249 ms.
		SteadyEmitter e = new SteadyEmitter(position.x, position.y, rand.nextInt(400) + 300, rand.nextInt(15) + 10, rand.nextInt(50) + 75, t, ParticlePools.getPool(GrowShrinkParticle.class));
		e.setDuration(rand.nextInt(500) + 750);	
		egg.addEmitter(e, 7);
	}
	
	public void addExplodeEmitter() {
		Random rand = new Random();
		Texture t = null;
		if (type == GOLD) {
			t = Textures.get("star_gold_small.png");
		} else if (type == SILVER) {
			t = Textures.get("star_silver_small.png");
		} else if (type == BRONZE) {
			t = Textures.get("star_bronze_small.png");
		}
		// Uses the same random ranges and texture choice as addEmitter, but as a single burst with
		// no duration set.
		BurstEmitter e = new BurstEmitter(position.x, position.y, rand.nextInt(400) + 300, rand.nextInt(15) + 10, rand.nextInt(50) + 75, t, ParticlePools.getPool(GrowShrinkParticle.class));
		egg.addEmitter(e, 7);
	}
}
