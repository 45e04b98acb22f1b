/*
 * A sprite that adds a public Box2D Body slot and a protected reference to the shared CestosGame;
 * subclasses create and attach the body themselves.
 */
package com.teltedex.cestos2.box2d;

import com.badlogic.gdx.physics.box2d.Body;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Texture;

public class Box2dSprite extends Sprite {
    public Body body;
    protected CestosGame cg = CestosGame.getShared();

    public Box2dSprite(float x, float y, Texture texture) {
        super(x, y, texture);
    }
}
