/*
 * Keeps an ordered list of nodes and drives them through a movement pass and a draw pass each
 * frame. add() only queues a node under a lock, and updateMovement() moves queued nodes into the
 * live list before moving anything. drawFrame() either draws each node directly or lets it write
 * entries into shared batch arrays that one native call then draws. Dead nodes are removed only
 * after the draw loop. maxBatchSize holds the running sum of member batch sizes and sets how large
 * the batch arrays must be.
 */
package com.teltedex.eggine;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Layer {
	public ArrayList<Node> nodes = new ArrayList<Node>();
	
	// Collections
	private LinkedList<Node> pendingNodes = new LinkedList<Node>();
	/**
	 * Dead nodes are gathered here during drawFrame and removed in one step after the loop, so the
	 * index-based loop over nodes is not disturbed.
	 */
	private LinkedList<Node> removeNodes = new LinkedList<Node>();
	
	private Node n;
	
	private boolean pendingNode,
	pendingClear,
	disableBlending = false;
	
	/**
	 * numNodes is a cached copy of nodes.size(), refreshed only when queued nodes are merged, dead
	 * nodes are removed, or the layer is cleared; the loops use it rather than the list size.
	 */
	private int numNodes, maxBatchSize = 0;
	/**
	 * Fixed when the layer is created, so changing Eggine.useNative later does not switch an
	 * existing layer between batched and direct drawing.
	 */
	private boolean useBatching = Eggine.useNative;
	private byte[] batchTypes;
	private int[] batchTextures;
	private float[] batchValues;
	
	public void enableBlending(boolean enable) {
		disableBlending = !enable;
	}
	
	
	public void clear() {
		pendingClear = true;
	}
	
	
	public void add(Node node) {
		// The node's parent is set at once, so a setBatchSize call before the merge already
		// reports to this layer.
		synchronized (pendingNodes) {
			node.parent = this;
			pendingNodes.add(node);
			pendingNode = true;
		}
	}
	
	
	/**
	 * Only marks the node; the next drawFrame skips drawing it and takes it out of the list.
	 */
	public void remove(Node node) {
		if (node != null)
			node.dead = true;
	}
	
	
	/**
	 * Applies a member's size change as a difference; for example, a node growing from 1 to 4
	 * entries raises maxBatchSize by 3.
	 */
	public void updateBatchSize(int newSize, int oldSize) {
		maxBatchSize -= oldSize;
		maxBatchSize += newSize;
	}
	
	
	
	public void updateMovement() {
		// Add pending nodes
		if (pendingNode) {
			synchronized (pendingNodes) {
				while (!pendingNodes.isEmpty()) {
					Node add = pendingNodes.remove();
					maxBatchSize += add.getBatchSize();
					nodes.add(add);
				}
				pendingNode = false;
				numNodes = nodes.size();
			}
		}
		
		// The arrays only grow and are never shrunk; they follow nodes added and nodes whose batch
		// size grew. Each batch entry uses 12 floats.
		if (useBatching && (batchTypes == null || maxBatchSize > batchTypes.length)) {
			batchTypes = new byte[maxBatchSize];
			batchTextures = new int[maxBatchSize];
			batchValues = new float[maxBatchSize * 12];
		}
		
		
		// Update movement for all nodes
		if (numNodes > 0) {
			for (int i = 0; i < numNodes; i++) {
				n = nodes.get(i);
				if (n != null)
					n.updateMovement();
			}
		}
		
		// The clear is applied after the movement pass, and forceClear also drops nodes still
		// waiting in the queue.
		if (pendingClear) {
			forceClear();
			pendingClear = false;
		}
	}
	
	
	/**
	 * Resets maxBatchSize to zero along with the lists, but leaves the removed nodes' parent and
	 * dead fields unchanged.
	 */
	public void forceClear() {
		synchronized (pendingNodes) {
			pendingNodes.clear();
			pendingNode = false;
		}
		nodes.clear();
		numNodes = 0;
		maxBatchSize = 0;
	}
	
	
	public void drawFrame(GL11 gl) {
		if (disableBlending)
			gl.glDisable(GL10.GL_BLEND);
		
		// Any exception ends the pass early, but the blending re-enable below still runs.
		try {
			// Draw all nodes
			if (numNodes > 0) {
				// batchCount is the next free entry in the batch arrays; each node returns how
				// many entries it wrote, and the default Node path draws directly and returns 0.
				int batchCount = 0;
				for (int i = 0; i < numNodes; i++) {
					n = nodes.get(i);
					if (n != null) {
						// Draw node
						if (!n.dead) {
							if (useBatching) {
								batchCount += n.drawFrameBatched(gl, batchTypes, batchTextures, batchValues, batchCount);
							} else {
								n.drawFrame(gl);
							}
						}
						
						// Remove if dead
						if (n.dead) {
							maxBatchSize -= n.batchSize;
							n.parent = null;
							removeNodes.add(n);
						}
					}
				}
				
				
				if (batchCount > 0) {
					// Draw the collected batch natively
					nativeBatch(batchTypes, batchTextures, batchValues, batchCount, Texture.mVertBufferIndex, Texture.mIndexBufferIndex);
					
					// The native batch changes the bound texture
					Eggine.getShared().lastBoundTexture = -1;
				}
				
				
				if (!removeNodes.isEmpty()) {
					nodes.removeAll(removeNodes);
					removeNodes.clear();
					numNodes = nodes.size();
				}
			}
		} catch (Exception e) {
		}
		
		if (disableBlending)
			gl.glEnable(GL10.GL_BLEND);
	}
	
	/**
	 * values holds 12 floats per entry, matching the allocation in updateMovement; the last two
	 * arguments are the shared vertex and index buffer ids.
	 */
	private native void nativeBatch(byte[] types, int[] textures, float[] values, int vcount, int v1, int v2);
}
