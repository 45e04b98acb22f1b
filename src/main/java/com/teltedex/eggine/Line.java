package com.teltedex.eggine;

import com.teltedex.eggine.opengl.EggineRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one untextured line between two points. The endpoints are stored as screen-offset
 * coordinates in a direct buffer.
 */
public class Line extends Node {	
	protected float x1, y1, x2, y2;
	
	protected FloatBuffer buffer;

	protected int width;
	
	// Eggine
	protected Eggine egg;
	
	// Init
	public Line(float x1, float y1, float x2, float y2, int width) {
		this(x1, y1, x2, y2, width, 255, 255, 255, 255);
	}
	
	public Line(float x1, float y1, float x2, float y2, int width, int r, int g, int b, int a) {
		egg = Eggine.getShared();
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// A width below 1 is clamped to 1.
		this.width = Math.max(width, 1);
		this.red = (float) r / 255;
		this.green = (float) g / 255;
		this.blue = (float) b / 255;
		this.alpha = (float) a / 255;
		init();
	}
	
	/**
	 * Overwrites only floats 2 and 3, the second point. The first point and the stored x2/y2
	 * fields are left as they were.
	 */
	public void updateEndpoint(float x2, float y2) {
		// Update the X & Y of the second point
		buffer.put(2, Eggine.screenOffsetX + x2);
		buffer.put(3, Eggine.screenOffsetY + y2);
	}
	
	protected void init() {
		// Add the points to the array
		float points[] = new float[] {
			x1 + Eggine.screenOffsetX, y1 + Eggine.screenOffsetY,
			x2 + Eggine.screenOffsetX, y2 + Eggine.screenOffsetY
		};	
		
		// Initialize our vertices buffer
		buffer = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		// Put these into the FloatBuffer
		buffer.put(points);
		
		// Position the buffer
		((Buffer) buffer).position(0);
	}
	
	
	public void updateMovement() {
		// No movement for lines yet
	}
	
	
	/**
	 * Texturing and the texcoord array are turned off for the draw and restored afterwards, so
	 * later textured draws still work.
	 */
	public void drawFrame(GL10 gl) {
		// Disable texture coordinates and texturing
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		// Enable line smoothing (GL_LINE_SMOOTH)
		gl.glEnable(0x0B20);
		
		// Reset the MVM
		gl.glLoadIdentity();
		
		// Apply color
		gl.glColor4f(this.red, this.green, this.blue, this.alpha);
		
		// Set the vertices array
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.buffer);
		
		// Set the line width
		gl.glLineWidth(width);
		
		// Draw the line
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		
		// Reset the vertex pointer
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, EggineRenderer.vertexBuffer);
		
		// Re-enable the texture
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The renderer's shared vertex pointer was restored just above, so the next sprite draw
		// finds it set.
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
}
