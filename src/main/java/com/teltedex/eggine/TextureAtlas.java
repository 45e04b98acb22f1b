package com.teltedex.eggine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Atlas backed by a single OpenGL texture, from which sub-textures are cut out.
 * 
 */
public class TextureAtlas {
	public int id;
	private int atlasWidth, atlasHeight;
	private final LinkedList<Texture> textures = new LinkedList<Texture>();
	
	/**
	 * Instantiates a TextureAtlas with OpenGL texture id, and source image width/height.
	 * @param texId
	 * @param atlasWidth
	 * @param atlasHeight
	 */
	public TextureAtlas(int texId, int atlasWidth, int atlasHeight) {
		id = texId;
		this.atlasWidth = atlasWidth;
		this.atlasHeight = atlasHeight;
	}
	
	/**
	 * Gets a texture of width/height from this atlas' from the upper left corner.
	 * @param width
	 * @param height
	 */
	public Texture loadTexture(int width, int height) {
		return makeTexture(0,0, width, height);
	}
	
	/**
	 * Retrieves a texture from this atlas of specified location and size.
	 * @param offX
	 * @param offY
	 * @param width
	 * @param height
	 */
	public Texture makeTexture(int offX, int offY, int width, int height) {
		// The four corners are stored in triangle-strip order: top-left, bottom-left, top-right,
		// bottom-right, as normalized coordinates. For a 256x256 atlas, offX 64 and width 32 give
		// xStart 0.25 and xEnd 0.375.
		final FloatBuffer texBuffer;

		// Setup texture coordinates buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4 + 4);
		// Native byte order is required because OpenGL reads this direct buffer as raw floats.
		byteBuffer.order(ByteOrder.nativeOrder());
		texBuffer = byteBuffer.asFloatBuffer();
		float xStart = ((float)offX/atlasWidth);
		float xEnd = ((float)(offX+width)/atlasWidth);
		float yStart = ((float)offY/atlasHeight);
		float yEnd = ((float)(offY+height)/atlasHeight);
		float[] texturePos = new float[] {
				xStart, 	yStart,
				xStart, 	yEnd,
				xEnd, 		yStart,
				xEnd, 		yEnd,
		};
		texBuffer.put(texturePos);
		((Buffer) texBuffer).flip();
		
		// The crop rectangle starts at the bottom edge and uses a negative height, so the region
		// is read upside down relative to the atlas rows.
		int crop[] = {offX, height + offY, width, -height};
		Texture t = new Texture(this, id, width, height, texBuffer, crop);
		// Every texture cut out is kept, so the forget and free calls below reach all of them.
		textures.add(t);
		
		return t;
	}
	
	/**
	 * Passes forgetHardwareBuffers on to every texture cut from this atlas.
	 */
	public void forgetHardwareBuffers() {
		if(textures == null)
			return;
		for(Texture t : textures) {
			if(t != null) {
				t.forgetHardwareBuffers();
			}
		}
	}
	
	/**
	 * Passes freeHardwareBuffers on to every texture cut from this atlas.
	 */
	public void freeHardwareBuffers() {
		if(textures == null)
			return;
		for(Texture t : textures) {
			if(t != null) {
				t.freeHardwareBuffers();
			}
		}
	}
}
