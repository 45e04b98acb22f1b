/*
 * Each frame, updateMovement sets position and alpha from the elapsed time, and marks the text
 * dead once LIFETIME has passed.
 */
package com.teltedex.cestos2.game;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Text;

/** A score that rises from where it was made and fades out, then removes itself. */
public class FloatingNumber extends Text {
	private static final int LIFETIME = 1000;
	private static final float RISE = 30;

	private final long start = Eggine.getTime();
	private final int startY;

	public FloatingNumber(float x, float y, int value) {
		// Zero and positive values get a plus sign, e.g. 5 becomes "+5" and -3 stays "-3".
		super((value >= 0 ? "+" : "") + value, CestosGame.font, (int) x, (int) y, 20f);
		startY = (int) y;
		setCentered();
		setRGBA(255, 255, 0, 255);
		Eggine.getShared().addText(this, 4);
	}

	@Override
	public void updateMovement() {
		// t goes from 0 to 1 over 1000 ms; at 500 ms the text is 15 pixels up with alpha 127.
		float t = Math.min(1f, (Eggine.getTime() - start) / (float) LIFETIME);
		setPosition((int) x, (int) (startY + RISE * t));
		setRGBA(255, 255, 0, (int) (255 * (1 - t)));
		super.updateMovement();
		if (t >= 1)
			dead = true;
	}
}
