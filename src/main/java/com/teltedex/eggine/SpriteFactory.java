/*
 * A commons-pool factory for Sprite: it makes textureless sprites, makes borrowed ones visible at
 * scale 1 and hides returned ones.
 */
package com.teltedex.eggine;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class SpriteFactory extends BasePoolableObjectFactory {

	@Override
	public Object makeObject() throws Exception {
		return new Sprite();
	}

	@Override
	public void activateObject(Object o) throws Exception {
		Sprite s = (Sprite)o;
		s.visible = true;
		s.scale(1.0f);
	}

	@Override
	public void passivateObject(Object o) throws Exception {
		Sprite s = (Sprite)o;
		s.visible = false;
	}

}
