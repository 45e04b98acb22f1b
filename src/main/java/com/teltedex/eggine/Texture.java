/*
 * Holds one texture's GL name, size, crop rectangle and texture-coordinate buffer, plus a
 * unit-quad vertex and index buffer shared by every texture. Sprites draw from these either as
 * client-side arrays or, on GL11 contexts, through buffer objects that generateHardwareBuffers
 * creates lazily and freeHardwareBuffers deletes. The vertex and index buffer names are static, so
 * a free or forget on any texture makes every texture regenerate on its next VBO draw. When
 * Eggine.useNative is set, the constructor also registers the texture natively and keeps the
 * returned id for batched drawing.
 */
package com.teltedex.eggine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Texture {
	public static final int UNBOUND = -1;
	/**
	 * Vertex and index buffer names are static, shared by all textures; UNBOUND means none generated
	 * yet.
	 */
	public static int mVertBufferIndex = UNBOUND;
	public static int mIndexBufferIndex = UNBOUND;
    /**
     * Four (x, y, z) corners of the unit square, ordered as a triangle strip. After flip the limit
     * is 12 floats, so remaining() is 12 despite the larger allocation.
     */
    public static FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(52).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Indices are unsigned 16-bit chars, matching GL_UNSIGNED_SHORT in the draw calls.
     */
    public static CharBuffer mIndexBuffer = ByteBuffer.allocateDirect(4*3).order(ByteOrder.nativeOrder()).asCharBuffer();
    static {
        mVertexBuffer.put(new float[]{
                0,0,0.0f,
                0,1,0.0f,
                1,0,0.0f,
                1,1,0.0f,});
        mIndexBuffer.put(new char[]{0, 1, 2, 3});
        ((Buffer) mVertexBuffer).flip();
        ((Buffer) mIndexBuffer).flip();
    }
    
    public int mTextureBufferIndex = UNBOUND;
	public TextureAtlas parent = null;
	public int id;
	public int nativeId;
	public int width, height;
	public FloatBuffer mTextureBuffer;
	public int[] crop;
	
	public Texture(TextureAtlas parent, int texId, int width, int height, FloatBuffer tBuffer, int[] crop) {
		this.parent = parent;
		this.id = texId;
		this.width = width;
		this.height = height;
		this.mTextureBuffer = tBuffer;
		this.crop = crop;

		if (Eggine.useNative) {
			nativeId = addNativeTexture(id, crop, width, height);
		}
	}
	
	/**
	 * True when any of the three names is unbound, so a texture whose own buffer exists still
	 * regenerates after the shared ones are forgotten.
	 */
	public boolean needsHardwareBuffer() {
		return (mVertBufferIndex == UNBOUND || mIndexBufferIndex == UNBOUND || mTextureBufferIndex == UNBOUND);
	}
	
	/**
	 * Drops only the names and deletes nothing in GL. It also resets the static shared names.
	 */
	public void forgetHardwareBuffers() {
		mVertBufferIndex = UNBOUND;
		mIndexBufferIndex = UNBOUND;
		mTextureBufferIndex = UNBOUND;
	}
	
	// need to free hardware buffers if running as an OpenGL ES 1.1 context
	public void freeHardwareBuffers() {
		GL10 gl = Eggine.getShared().gl;
		// On a null or non-GL11 context nothing is deleted and the names are kept.
		if (gl != null && gl instanceof GL11) {
			GL11 gl11 = (GL11)gl;
			int buffer[] = new int[1];
		
			// Free up picked buffers for reuse (when possible)
			if (mVertBufferIndex != UNBOUND) {
				buffer[0] = mVertBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
			}
			if (mTextureBufferIndex != UNBOUND) {
				buffer[0] = mTextureBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
			} 
			if (mIndexBufferIndex != UNBOUND) {
				buffer[0] = mIndexBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
			}
			
			forgetHardwareBuffers();
		}
	}
	
	// generate hardware buffers when running as an OpenGL ES 1.1 context
	public void generateHardwareBuffers() {
		GL10 gl = Eggine.getShared().gl;
					
		// Each buffer is generated only if its own name is unbound, so existing buffers are
		// reused. Nothing happens without a GL11 context.
		if (needsHardwareBuffer() && gl != null && gl instanceof GL11) {
			GL11 gl11 = (GL11)gl;
			int buffer[] = new int[1];
		
			// Generate own buffers
			if (mVertBufferIndex == UNBOUND) {
				gl11.glGenBuffers(1, buffer, 0);
				
				mVertBufferIndex = buffer[0];
				
	            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
	            // Size in bytes: the floats left after flip times 4; the index buffer uses 2 bytes
	            // per char.
	            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mVertexBuffer.remaining() * 4, mVertexBuffer, GL11.GL_STATIC_DRAW);
			    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			}
			
			if (mIndexBufferIndex == UNBOUND) {
				gl11.glGenBuffers(1, buffer, 0);
				mIndexBufferIndex = buffer[0];
	            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
	            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.remaining() * 2, mIndexBuffer, GL11.GL_STATIC_DRAW);
		        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
			
			// texture coordinate buffer
			if (mTextureBufferIndex == UNBOUND) {
				gl11.glGenBuffers(1, buffer, 0);
				mTextureBufferIndex = buffer[0];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureBufferIndex);
				// The texture coordinates are floats, so the byte size is 4 per remaining float.
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mTextureBuffer.remaining() * 4, mTextureBuffer, GL11.GL_STATIC_DRAW);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			}
		}
	}
	
	private native int addNativeTexture(int id, int crop[], int width, int height);

}
