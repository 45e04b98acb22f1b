/*
 * Base type for anything a Layer holds. Each instance takes the next id from a static counter. Its
 * batch size is reported to the parent layer whenever it changes.
 */
package com.teltedex.eggine;

import javax.microedition.khronos.opengles.GL10;

public abstract class Node {
	
	public static int nodeCounter = 0;
	
	public Layer parent;
	public float x, y;
	public boolean dead = false,
	visible = true;
	public float red = 1,
	green = 1,
	blue = 1,
	alpha = 1;
	
	public int batchSize = 1,
	nodeId;
	
	protected Node() {
		nodeId = nodeCounter++;
	}
	
	protected void setBatchSize(int newBatchSize) {
		if (parent != null)
			parent.updateBatchSize(newBatchSize, this.batchSize);
		
		this.batchSize = newBatchSize;
	}
	
	public int getBatchSize() {
		return batchSize;
	}
	
	public abstract void updateMovement();
	
	/**
	 * The default batched draw just draws directly and returns 0, so the caller's batch index does
	 * not advance.
	 */
	public int drawFrameBatched(GL10 gl, byte[] batchTypes, int[] batchTextures, float[] batchValues, int i) throws Exception {
		drawFrame(gl);
		
		return 0;
	}
	
	public abstract void drawFrame(GL10 gl) throws Exception;
}
