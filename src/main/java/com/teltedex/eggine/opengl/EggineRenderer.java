/*
 * Drives the engine from the GL thread. When a surface is created, it probes the GL driver to
 * switch VBO and draw-texture on or off, sets up a flat, blended 2D pipeline with a top-left
 * origin, and fills a shared unit-quad buffer. On resize it rebuilds the projection and binds that
 * buffer. Each frame either advances loading, showing a centered loading sprite once its texture
 * is ready, or clears the screen and asks the engine to draw. onSurfaceChanged relies on
 * onSurfaceCreated having filled vertexBuffer first, which GLSurfaceView's callback order
 * provides.
 */
package com.teltedex.eggine.opengl;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.util.Log;

import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The EggineRenderer deals with the initialization and drawing required by OpenGL.
 *  It enables VBO and DrawTexture usage or not, handles loading, and is the link between
 *  OpenGL and the application.
 * 
 * @see Eggine
 */
public class EggineRenderer implements GLSurfaceView.Renderer {
	private Eggine egg = Eggine.getShared();
	/**
	 * Shared by all renderer instances; it is created on the first loading frame that has a
	 * loading texture.
	 */
	private static Sprite loadingSprite;
	
	/**
	 * Eight native-order floats holding the corners (0,0), (1,0), (0,1), (1,1) of a unit quad,
	 * rebuilt on each surface creation.
	 */
	public static ByteBuffer vertexBuffer;

	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("Eggine", "onSurfaceCreated()!");
		
		egg = Eggine.getShared();
		// Reset so that the next loading frame reloads the loading texture and sprite for this
		// surface.
		_hasLoaded = false;
		egg.onSurfaceChanged();
		
		// Check everything. Might need to turn off VBO, or drawTexture.
		try {
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			String version = gl.glGetString(GL10.GL_VERSION);
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			boolean isPixelFlinger = renderer.contains("PixelFlinger");
			boolean isVersion10 = version.contains("1.0");
			boolean supportsDrawTexture = extensions.contains("draw_texture");
			// PixelFlinger never gets VBO. A version string containing 1.0 needs the
			// vertex_buffer_object extension, and any other version is taken to support it.
			boolean supportsVBO = (isPixelFlinger) ? false : (isVersion10) ? extensions.contains("vertex_buffer_object") : true;
			if (supportsDrawTexture) {
				Log.i("Eggine", "DrawTexture available");
				egg.enableDrawTexture(true);
			}
			if (supportsVBO) {
				Log.i("Eggine", "VBO Available");
				egg.enableVBO(true);
			}
			// Runs after the probes so its per-device overrides win over what the driver reported.
			hackBrokenDevices();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		gl.glViewport(0, 0, Eggine.screenWidth, Eggine.screenHeight);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_BLEND);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Top is 0 and bottom is screenHeight, so y=0 is the top edge and drawing coordinates grow
		// downward.
		GLU.gluOrtho2D(gl, 0, Eggine.screenWidth, Eggine.screenHeight, 0);		// OpenGL Screen coordinates

		
		// Cupcake gets a heap buffer and later versions a direct one; 8 floats times 4 bytes makes
		// 32 bytes.
		if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.CUPCAKE)
			vertexBuffer = ByteBuffer.allocate(8 * 4);
		else
			vertexBuffer = ByteBuffer.allocateDirect(8 * 4);
		// The byte order is set before any float is written, so the floats are encoded in the
		// order GL reads.
		vertexBuffer.order(ByteOrder.nativeOrder());
		((Buffer) vertexBuffer).position(0); // get back to start
		vertexBuffer.putFloat(0f); // x0
		vertexBuffer.putFloat(0f); // y0
		vertexBuffer.putFloat(1f); // x1
		vertexBuffer.putFloat(0f); // y1
		vertexBuffer.putFloat(0f); // x2
		vertexBuffer.putFloat(1f); // y2
		vertexBuffer.putFloat(1f); // x3
		vertexBuffer.putFloat(1f); // y3
		((Buffer) vertexBuffer).position(0); // get back to start
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i("Eggine", "onSurfaceChanged!");
		egg = Eggine.getShared();
		egg.onSurfaceChanged();
		
		gl.glViewport(0, 0, Eggine.screenWidth, Eggine.screenHeight);
		// Resetting the projection before gluOrtho2D multiplies onto it keeps repeated resizes
		// from stacking.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		GLU.gluOrtho2D(gl, 0, Eggine.screenWidth, Eggine.screenHeight, 0);
		// Two floats per vertex with tight packing, matching the eight-float quad.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

	}
	
	/**
	 * False until the loading texture and sprite for the current surface exist.
	 */
	private boolean _hasLoaded = false;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// While loading with a texture id above 0, the sprite is shown, and the first such frame
		// only sets it up without loading. Loading with no such texture just calls load. Otherwise
		// a normal frame is drawn.
		if (egg.loading) {
			if (egg.loadingTexture > 0) {
				if (_hasLoaded) {
					egg.load(gl);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					gl.glMatrixMode(GL10.GL_MODELVIEW);
					loadingSprite.drawFrame(gl);
				} else {
					egg.gl = gl;
					Texture tex = egg.loadTexture(egg.loadingTexture);
					// Centered on the expected game size; for example, 480x320 puts it at
					// (240,160).
					loadingSprite = new Sprite(Eggine.expectedWidth / 2, Eggine.expectedHeight / 2, tex);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
					gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
					gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
					_hasLoaded = true;
				}
			} else {
				egg.load(gl);
			}
		} else {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// Cast because the engine's drawFrame takes GL11.
			egg.drawFrame((GL11)gl);
		}
	} 
	// Turns off features on devices known to mishandle them
	private void hackBrokenDevices() {
        Log.i("Eggine", "Running on device: " + Build.PRODUCT);
        // Matches substrings of the product name, so every product containing these strings is
        // affected.
        if (Build.PRODUCT.contains("X10")) {
                Eggine.getShared().enableDrawTexture(false);
        }
        if (Build.PRODUCT.contains("morrison")) {
        	Eggine.getShared().enableVBO(false);
        }
	}
}
