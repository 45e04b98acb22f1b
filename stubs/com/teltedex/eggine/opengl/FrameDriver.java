/*
 * Stand-in for the GL renderer thread, which a host without a GL context (Robolectric) never runs:
 * it drives the frames EggineRenderer.onDrawFrame would, loading textures through egg.load and
 * then drawing frames through egg.drawFrame, on a GL that draws nothing.
 */
package com.teltedex.eggine.opengl;

import com.teltedex.eggine.Eggine;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class FrameDriver {
	/** A GL11 (and GL11Ext) whose calls do nothing and return zero, false or an empty string. */
	public static final GL11 GL = (GL11) Proxy.newProxyInstance(FrameDriver.class.getClassLoader(),
			new Class<?>[] {GL11.class, GL11Ext.class}, (proxy, method, args) -> {
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == String.class)
					return "";
				return null;
			});

	/** Loads the queued textures as the renderer's first frames do; the activity then starts its game. */
	public static void load(Eggine egg) {
		// Stops after 100 calls even if egg.loading stays true.
		for (int i = 0; i < 100 && egg.loading; i++)
			egg.load(GL);
	}

	/** Draws the given number of frames; each updates the scene and the activity's game once. */
	public static void frames(Eggine egg, int count) {
		for (int i = 0; i < count; i++)
			egg.drawFrame(GL);
	}
}
