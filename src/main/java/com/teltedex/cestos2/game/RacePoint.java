/*
 * Numbered race checkpoint: a static sensor circle of radius 32 pixels (one physics unit) drawn
 * with its number as text. hit() vibrates, turns it green, spawns three growing, fading rings that
 * timers remove after 2500 ms, removes the number and returns false. hitByOther leaves a half-size
 * copy of the other marble's texture at a slot offset, plus three black rings.
 */
package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Text;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.spritemodifiers.FadeModifier;
import com.teltedex.eggine.spritemodifiers.GrowModifier;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RacePoint extends Box2dSprite {
	public final static int RADIUS = 32;
	/**
	 * Order number shown as text on the checkpoint.
	 */
	public int targetNum = 0;
	public Text counter;
	
	public RacePoint(float x, float y, int targetNum) {
		super(x, y, Textures.get("race_blue.png"));
		this.targetNum = targetNum;
		egg.addSprite(this, 2);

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
		// As a sensor it reports overlaps without pushing marbles aside.
		fixture.isSensor = true;
		fixture.shape = circle;
		fixture.restitution = 1.0f;
		fixture.friction = 0.0f;
		body.createFixture(fixture);

		// 5. You're done - dispose the shapes you created
		circle.dispose();
		
		counter = new Text("" + targetNum,
				CestosGame.font,
				(int) x - 7,
				(int) y,
				26.0f
		);
		counter.setRGBA(255, 255, 255, 255);
		egg.addText(counter, 3);
	}
	
	public boolean hit() {
		egg.vibrate(20);
		setTexture(Textures.get("race_green.png"));
		Random rand = new Random();
		
		for (int i = 0; i < 3; i++) {
			// Each ring lasts 1000 to 1499 ms and grows by a random factor from 1.0 up to, but not
			// including, 2.0.
			final int time = rand.nextInt(500) + 1000;
			final Sprite s = new Sprite(position.x, position.y, Textures.get("green_circle.png"));
			s.addModifier(new FadeModifier(time, 1));
			s.addModifier(new GrowModifier(time, rand.nextFloat() + 1.0f));
			egg.addSprite(s, 2);
			
			final Timer t = new Timer();
			// A new Timer thread is made for each ring and ends once it has run. Removal after
			// 2500 ms outlasts every animation, which is at most 1499 ms.
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					egg.removeSprite(s);
					t.cancel();
				}
			}, 2500);
		}
		egg.removeText(counter, 2);
		return false;
	}
	
	public void hitByOther(Marble m, int slot) {
		// Slots spread the minis 20 pixels apart: slot 0 at x - 20, slot 1 at x and slot 2 at x +
		// 20, all at y - 20.
		Sprite mini = new Sprite(position.x - 20 + (slot * 20), position.y - 20, m.texture);
		mini.scale(0.5f);
		egg.addSprite(mini, 3);
		Random rand = new Random();
		
		for (int i = 0; i < 3; i++) {
			final int time = rand.nextInt(500) + 1000;
			final Sprite s = new Sprite(position.x, position.y, Textures.get("green_circle.png"));
			// Tinted black, so these rings differ from the green ones that hit() draws.
			s.setRGBA(0.0f, 0.0f, 0.0f, 1.0f);
			s.addModifier(new FadeModifier(time, 1));
			s.addModifier(new GrowModifier(time, rand.nextFloat() + 1.0f));
			egg.addSprite(s, 2);
			
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					egg.removeSprite(s);
				}
			}, 2500);
		}
	}
}
