/*
 * A static circular physics obstacle with a matching sprite that swaps texture and pulses on each
 * hit. On the fifth hit it destroys its body through CestosGame and removes itself from the sprite
 * layer.
 */
package com.teltedex.cestos2.game;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.spritemodifiers.GrowModifier;

public class Bumper extends Box2dSprite {
    public static int RADIUS = 32;

    public int numHits = 0;
    private boolean isDead = false;

    public Bumper(float x, float y) {
        super(x, y, Textures.get("bumper0.png"));
        egg.addSprite(this, 2);
        CircleShape circle = new CircleShape();
        // Physics units are pixels divided by 32, so the 32-pixel RADIUS gives a circle of radius
        // 1.
        circle.setRadius(RADIUS/32f);
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        // The x position first has Conf.WORLD_OFFSET subtracted, then both axes are divided by 32;
        // for example, y=64 becomes 2.
        bodyDef.position.x = (position.x - Conf.WORLD_OFFSET)/32f;
        bodyDef.position.y = position.y/32f;
        body = cg.world.createBody(bodyDef);
        // Lets code holding only the body get back to this Bumper.
        body.setUserData(this);
        FixtureDef fixture = new FixtureDef();
        fixture.shape = circle;
        // Full restitution and no friction make colliding bodies bounce off without losing normal
        // speed.
        fixture.restitution = 1f;
        fixture.friction = 0f;
        body.createFixture(fixture);
        // createFixture copies the shape, so the circle can be disposed once the fixture exists.
        circle.dispose();
    }

    /**
     * Returns true only on the call that destroys the bumper; after that, isDead keeps later calls
     * returning false while numHits keeps rising.
     */
    public boolean hit() {
        numHits++;
        egg.vibrate(20L);
        if (numHits >= 5) {
            if (!isDead) {
                isDead = true;
                cg.destroy(this);
                egg.removeSprite(this);
                return true;
            }
        } else {
            if (numHits < 5) {
                // Hits 1 to 4 select bumper1.png to bumper4.png.
                setTexture(Textures.get("bumper" + numHits + ".png"));
            }
            // Shrinks the sprite so the GrowModifier can animate it back toward scale 1.
            scale(0.75f);
            addModifier(new GrowModifier(300, 1f));
        }
        return false;
    }
}
