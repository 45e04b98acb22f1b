/*
 * A drawable quad placed in screen space, with an anchor, a scale, a rotation and an RGBA tint,
 * drawn from a Texture or as a plain colored rectangle. drawFrame picks one of three paths: OES
 * draw_texture when the sprite is unrotated and unscaled, vertex buffer objects when useVBO is
 * set, or client-side arrays. drawFrameBatched writes one record into caller-owned arrays when the
 * sprite needs no extra GL state, and otherwise falls back to drawFrame. addModifier may run on
 * another thread and only queues a modifier. updateMovement moves queued modifiers into the active
 * list, runs their onUpdate and drops expired ones. Both draw methods run each modifier's onDraw
 * before the sprite's own transforms.
 */
package com.teltedex.eggine;

import com.teltedex.eggine.utils.Point;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Sprite extends Node {
	
	/**
	 * Type codes written into the batch types array: 1 marks a 6-float draw_texture record and 2
	 * marks a 12-float VBO record.
	 */
	private static final byte BATCH_DRAWTEXTURE = 1;
	private static final byte BATCH_VBO = 2;
	
	// Texture and width/height
	public Texture texture;
	public int width, height;

	// layer for use with layered rendering
	public int layer = 0;
	
	// used to know if modifiers need updating - default to true so the first update runs
	private boolean needsUpdate = true;
	/**
	 * Time of the last updateMovement, taken from Eggine.getTime. Zero means it has never run, and
	 * the first call only records the time without running any modifier.
	 */
	public long lastUpdate;
	
	// Sprite modifier stuff!
	protected SpriteModifier sm;
	/**
	 * Expired modifiers are gathered here during one update pass and removed after the loop, so
	 * the list is not shrunk while it is being indexed.
	 */
	protected LinkedList<SpriteModifier> pendingRemoveModifiers = new LinkedList<SpriteModifier>();
	/**
	 * Filled by addModifier and emptied by updateMovement. Both hold this list as their lock.
	 */
	protected LinkedList<SpriteModifier> pendingModifiers = new LinkedList<SpriteModifier>();
	protected ArrayList<SpriteModifier> modifiers = new ArrayList<SpriteModifier>();
	
	/**
	 * Cached size of modifiers, refreshed after each merge, clear and removal. The draw paths and
	 * the update loop test this count instead of the list.
	 */
	protected int numModifiers = 0;
	protected boolean pendingModifier = false;
	protected boolean clearModifiers = false;
	/**
	 * Once set, drawFrame always takes the textureless path and draws a colored quad of width x
	 * height.
	 */
	private boolean drawWithoutTexture = false;
	
	// Drawing style stuff
	public boolean useDrawTexture = Eggine.getShared().useDrawTexture;
	/**
	 * Draw-path defaults are copied from the shared engine. calcDrawTexture recomputes
	 * useDrawTexture whenever rotation or scale changes.
	 */
	public boolean useVBO = Eggine.getShared().useVBO;
	
	// extra stuff, probably very few people will want to modify this
	public boolean useAA = false; // anti-aliasing (eats fillrate)
	public boolean useDither = false; // dithering (eats fillrate)
	public boolean usePremultipliedAlpha = false; // needs images with premultiplied alpha
	
	// Anchor and positioning
	public Point anchor    	 	 = new Point(0.5f, 0.5f);
	public Point position  	 	 = new Point(0.0f,0.0f); // This where the sprite is;
	/**
	 * anchorOffset in pixels is size times anchor. For example, 64x32 with anchor (0.5, 0.5) gives
	 * (32, 16), which is subtracted so the anchor point lands on position.
	 */
	public Point anchorOffset 	 = new Point(0.0f,0.0f); // This is the change in position according to the anchor
	
	// Scaling and offset stuff to re-scale sprites keeping anchor and prevent zoom
	public float scaleX = 1.0f, scaleY = 1.0f;
	/**
	 * Keeps the anchor fixed while scaling: scale() sets offset = anchorOffset -
	 * anchorOffset*scale. For example, anchorOffset.x 32 at scale 2 gives offsetX -32.
	 */
	public float offsetX = 0.0f, offsetY = 0.0f;
	
	protected Eggine egg = Eggine.getShared();
	
	public float rotation;
	
	/**
	 * Used by SpriteFactory for pooled sprites. texture stays null here, so drawFrame skips the
	 * sprite until a texture is set or drawWithoutTexture is set. egg is already set by its field
	 * initializer when this body runs.
	 */
	protected Sprite() {
		// set drawTexture if available
		useDrawTexture = egg.useDrawTexture;
	}
	
	// Default, simple constructor
	public Sprite(float x, float y, Texture texture) {
		this();
		
		setTexture(texture);
		position = new Point(x,y);
	}
	
	/**
	 * The points are copied into new Point objects, so moving the copy leaves the original in
	 * place. The copy starts with empty modifier lists.
	 */
	public Sprite(Sprite copy) {
		this();
		
		setTexture(copy.texture);
		
		dead = copy.dead;
		visible = copy.visible;
		useAA = copy.useAA;
		rotation = copy.rotation;
		anchor = new Point(copy.anchor.x, copy.anchor.y);
		position = new Point(copy.position.x, copy.position.y);
		anchorOffset = new Point(copy.anchorOffset.x, copy.anchorOffset.y);
		
		setRGBA(copy.red, copy.green, copy.blue, copy.alpha);
		
		scaleX = copy.scaleX;
		scaleY = copy.scaleY;
		offsetX = copy.offsetX;
		offsetY = copy.offsetY;
		// rotation and scale were assigned directly rather than through their setters, so the
		// draw_texture choice is recomputed here.
		calcDrawTexture();
	}
	
	/**
	 * A null texture is ignored, and the previous texture and size are kept. Otherwise the size
	 * comes from the texture and anchorOffset is recomputed from the current anchor.
	 */
	public void setTexture(Texture texture) {
		if (texture != null) {
			width = texture.width;
			height = texture.height; 
			
			anchorOffset = new Point(width*anchor.x, height*anchor.y);
			this.texture = texture;
		}
	}
	
	public void setDrawWithoutTexture(int baseWidth, int baseHeight) {
		drawWithoutTexture = true;
		width = baseWidth;
		height = baseHeight;
		
		anchorOffset = new Point(width*anchor.x, height*anchor.y);
	}
	
	/**
	 * p is stored by reference, so changing p later changes anchor but leaves anchorOffset as it
	 * is until the next call here, setTexture or setDrawWithoutTexture.
	 */
	public void setAnchor(Point p) {
		anchor = p;
		anchorOffset = new Point(width*anchor.x, height*anchor.y);
	}
	
	/**
	 * Adds to the current angle. The angle is in degrees about the z axis, as glRotatef takes it.
	 */
	public void rotate(float rotation) {
		setRotation(this.rotation + rotation);
	}
	
	public void setRotation(float rotation) {
		this.rotation = rotation;
		calcDrawTexture();
	}
	
	/**
	 * draw_texture can neither rotate nor scale, so it is allowed only at exactly rotation 0 and
	 * scale 1.0. Any other value sends the sprite to the matrix path.
	 */
	public void calcDrawTexture() {
		useDrawTexture = egg.useDrawTexture && rotation == 0 && scaleX == 1.0f && scaleY == 1.0f;
	}
	
	public void scale(float scale) {
		scale(scale, scale);
	}
	
	/**
	 * The factors are absolute, not multiplied onto the current scale. This recomputes the
	 * anchor-preserving offsets from the current anchorOffset.
	 */
	public void scale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		
		offsetX = anchorOffset.x-(anchorOffset.x*this.scaleX);
		offsetY = anchorOffset.y-(anchorOffset.y*this.scaleY);
		
		calcDrawTexture();
	}
	
	public void moveBy(float x, float y) {
		setPosition(position.x + x, position.y + y);
	}

	public void moveTo(float x, float y) {
		setPosition(x,y);
	}
	
	/**
	 * Mutates the existing Point in place, so any holder of the same Point sees the move.
	 */
	public void setPosition(float x, float y) {
		position.x = x;
		position.y = y;
	}
	
	/**
	 * Reads the color as 0xRRGGBBAA. For example, 0xFF000080 gives red 1.0 and alpha 128/255 ≈
	 * 0.502, and the & 0xFF masks away sign extension from the top byte.
	 */
	public void setColor(int color) {
		setRGBA((color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
	}
	
	/**
	 * Maps 0–255 to 0–1 without clamping.
	 */
	public void setRGBA(int r, int g, int b, int a) {
		setRGBA((float)r / 255.0f, (float)g / 255.0f, (float)b / 255.0f, (float)a / 255.0f);
	}
	
	public void setRGBA(float r, float g, float b, float a) {
		this.red = r;
		this.green = g;
		this.blue = b;
		this.alpha = a;
	}

	/**
	 * Turns off the texcoord array and 2D texturing for this quad and turns them back on
	 * afterwards, so the next textured sprite finds them enabled.
	 */
	public void drawFrameTextureless(GL10 gl) {
		// Reset current matrix
		gl.glLoadIdentity();
		
		// If this sprite has modifiers, apply their onDraw code
		if (numModifiers > 0) {
			// Modifiers run right after the identity load, so their matrix calls compose before
			// the sprite's own. Color changes they make are picked up by the glColor4f below.
			int size = modifiers.size();
			
			for (int i=0; i<size; i++) {
				sm = modifiers.get(i);
				
				if (sm != null) {
					sm.onDraw(this, gl);
				}
			}
		}
		
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(this.red, this.green, this.blue, this.alpha);
		
		// Translate for rotation and scale
		
		// Rotate
		if (rotation != 0) {
			// Rotates about the sprite's own screen position by translating there, rotating and
			// translating back. y is flipped against Eggine.height.
			gl.glTranslatef(position.x*Eggine.screenScaleX+Eggine.screenOffsetX, Eggine.height-position.y*Eggine.screenScaleY+Eggine.screenOffsetY, 0);
			gl.glRotatef(rotation, 0, 0, 1);
			gl.glTranslatef(-(position.x*Eggine.screenScaleX+Eggine.screenOffsetX), -(Eggine.height-position.y*Eggine.screenScaleY+Eggine.screenOffsetY), 0);
		}
		
		// Moves the quad's corner so that the anchor sits on position, with offsetX/Y keeping it
		// there under scale.
		gl.glTranslatef(
			position.x*Eggine.screenScaleX+offsetX+Eggine.screenOffsetX-anchorOffset.x,
			Eggine.height-position.y*Eggine.screenScaleY+offsetY+Eggine.screenOffsetY-anchorOffset.y,
		0);
		
		// Scale the unit quad by the base width and height
		gl.glScalef((width*scaleX), (height*scaleY), 0);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Texture.mVertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, Texture.mIndexBuffer);
		
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	@Override
	public void drawFrame(GL10 gl)
	{
		// If this sprite is visible, lets draw it!
		if (visible && (texture != null || drawWithoutTexture) && alpha != 0) {
			if (drawWithoutTexture) {
				drawFrameTextureless(gl);
			} else {
				// Bind 2D texture
				if (egg.lastBoundTexture != this.texture.id) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id);
					egg.lastBoundTexture = this.texture.id;
				}
				
				// Reset current matrix
				gl.glLoadIdentity();
				
				// Turn on antialiasing if used
				if (useAA) {
					gl.glEnable(GL10.GL_POINT_SMOOTH);
					gl.glEnable(GL10.GL_LINE_SMOOTH);
				}
				
				// Dither
				if (useDither) {
					gl.glEnable(GL10.GL_DITHER);
				}
				
				// Does this sprite use pre-multiplied alpha?
				if (usePremultipliedAlpha) {
					// Premultiplied colors already carry alpha, so the source factor is ONE. The
					// change is reset to SRC_ALPHA at the end of the draw.
					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				}
								
				// If this sprite has modifiers, apply their onDraw code
				if (numModifiers > 0) {
					int size = modifiers.size();
					
					for (int i=0; i<size; i++) {
						sm = modifiers.get(i);
						
						if (sm != null) {
							sm.onDraw(this, gl);
						}
					}
				}
				
				gl.glColor4f(this.red, this.green, this.blue, this.alpha);
				
				// glDrawTexfOES takes window coordinates directly. y is therefore not flipped
				// against Eggine.height, offsetX/Y are not applied, and the matrix set above is
				// ignored.
				if (useDrawTexture) {
					// Update crop info
					((GL11)gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, texture.crop, 0);
		
					// Use HW accelerated DrawTexture
					((GL11Ext) gl).glDrawTexfOES(
						position.x*Eggine.screenScaleX+Eggine.screenOffsetX-anchorOffset.x,
						position.y*Eggine.screenScaleY+Eggine.screenOffsetY-anchorOffset.y,
					0.0f, (float)width, (float)height);
				} else {
					// Rotate
					if (rotation != 0) {
						gl.glTranslatef(position.x*Eggine.screenScaleX+Eggine.screenOffsetX, Eggine.height-position.y*Eggine.screenScaleY+Eggine.screenOffsetY, 0);
						gl.glRotatef(rotation, 0, 0, 1);
						gl.glTranslatef(-(position.x*Eggine.screenScaleX+Eggine.screenOffsetX), -(Eggine.height-position.y*Eggine.screenScaleY+Eggine.screenOffsetY), 0);
					}
					
					gl.glTranslatef(
						position.x*Eggine.screenScaleX+offsetX+Eggine.screenOffsetX-anchorOffset.x,
						Eggine.height-position.y*Eggine.screenScaleY+offsetY+Eggine.screenOffsetY-anchorOffset.y,
					0);
					
					gl.glScalef((width*scaleX), (height*scaleY), 0);
					
					if (useVBO) {
						// Creates the buffers lazily when any shared or per-texture buffer name is
						// unbound.
						if (texture.needsHardwareBuffer()) {
							// sprite has been pooled, so rebind buffers
							texture.generateHardwareBuffers();
						}
						
			            GL11 gl11 = (GL11) gl;
			            // Uses the shared vertex buffer, this texture's texcoord buffer and the
			            // shared index buffer, with offsets of 0 into each bound buffer.
			            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, Texture.mVertBufferIndex);
			            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
			            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texture.mTextureBufferIndex);
			            gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, Texture.mIndexBufferIndex);
			            
			            gl11.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, 0);
			            
			            // Unbinds the buffers so a later client-array draw passes real pointers
			            // instead of buffer offsets.
			            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
					} else {
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Texture.mVertexBuffer);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mTextureBuffer);
						gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, Texture.mIndexBuffer);
					}
				}
				
				// Turns this sprite's optional state back off, so the next sprite starts from the
				// defaults.
				if (useAA) {
					gl.glDisable(GL10.GL_POINT_SMOOTH);
					gl.glDisable(GL10.GL_LINE_SMOOTH);
				}
				
				if (useDither) {
					gl.glDisable(GL10.GL_DITHER);
				}
				
				if (usePremultipliedAlpha) {
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				}
			}
		}
	}
	
	/**
	 * Writes one record at index currBatchedCount and returns 1. It returns 0 when it skipped the
	 * sprite or drew it immediately, so the caller advances its count by the return value. The
	 * arrays must hold at least currBatchedCount+1 entries, and floatVals at least 12 per record.
	 */
	@Override
	public int drawFrameBatched(GL10 gl, byte[] types, int[] intVals, float[] floatVals, int currBatchedCount) {
		boolean batched = true;
		
		// If this sprite is visible, lets draw it!
		if (visible && (texture != null || drawWithoutTexture) && alpha != 0) {
			// sprites with extra draw state or modifiers fall back to a regular draw
			if (!useAA && !useDither && !usePremultipliedAlpha && numModifiers <= 0 && !drawWithoutTexture) {
				// Each record owns 12 float slots, so record 3 starts at index 36. draw_texture
				// records fill only the first 6.
				int floatOff = currBatchedCount*12;
				
				if (useDrawTexture) {
					types[currBatchedCount] = BATCH_DRAWTEXTURE;
					intVals[currBatchedCount] = texture.nativeId;
					floatVals[floatOff] = red;
					floatVals[floatOff+1] = green;
					floatVals[floatOff+2] = blue;
					floatVals[floatOff+3] = alpha;
					// The draw_texture position is not flipped in y and has no scale offset,
					// matching drawFrame's glDrawTexfOES call.
					floatVals[floatOff+4] = position.x*Eggine.screenScaleX+Eggine.screenOffsetX - anchorOffset.x;
					floatVals[floatOff+5] = position.y*Eggine.screenScaleY+Eggine.screenOffsetY - anchorOffset.y;
				} else if (useVBO) {
					if (texture.needsHardwareBuffer()) {
						// sprite has been pooled, so rebind buffers
						texture.generateHardwareBuffers();
					}
					
					types[currBatchedCount] = BATCH_VBO;
					intVals[currBatchedCount] = texture.nativeId;
					floatVals[floatOff] = red;
					floatVals[floatOff+1] = green;
					floatVals[floatOff+2] = blue;
					floatVals[floatOff+3] = alpha;
					// Slots 4–5 are the flipped quad corner, 6–7 the rotation pivot, 8 the
					// rotation, 9–10 the scale and 11 the texcoord buffer name stored as a float.
					floatVals[floatOff+4] = position.x*Eggine.screenScaleX+offsetX+Eggine.screenOffsetX - anchorOffset.x;
					floatVals[floatOff+5] = Eggine.height-position.y*Eggine.screenScaleY+offsetY+Eggine.screenOffsetY - anchorOffset.y;
					floatVals[floatOff+6] = position.x*Eggine.screenScaleX+Eggine.screenOffsetX;
					floatVals[floatOff+7] = Eggine.height-position.y*Eggine.screenScaleY+Eggine.screenOffsetY;
					floatVals[floatOff+8] = rotation;
					floatVals[floatOff+9] = scaleX;
					floatVals[floatOff+10] = scaleY;
					floatVals[floatOff+11] = texture.mTextureBufferIndex;
				} else {
					// Without draw_texture or VBOs the sprite is drawn now with client arrays and
					// not counted.
					drawFrame(gl);
					
					batched = false;
				}
			} else {
				drawFrame(gl);
				
				batched = false;
			}
		} else {
			batched = false;
		}
		
		return (batched ? 1 : 0); // result: did we batch this sprite or not?
	}
	
	/**
	 * Only queues the modifier under the pendingModifiers lock. It is initialized and starts
	 * running at the next updateMovement.
	 */
	public void addModifier(SpriteModifier spriteModifier) {
		synchronized (pendingModifiers) {
			pendingModifiers.add(spriteModifier);
			pendingModifier = true;
			needsUpdate = true;
		}
	}

	/**
	 * Only flags the modifier. The next updateMovement still calls its onUpdate once, then removes
	 * it.
	 */
	public void removeModifier(SpriteModifier spriteModifier) {
		spriteModifier.expired = true;
	}

	@Override
	public void updateMovement() {
		if (lastUpdate == 0) {
			lastUpdate = Eggine.getTime();
		} else if (needsUpdate) {
			// Add pending modifiers
			if (pendingModifier) {
				synchronized (pendingModifiers) {
					while (!pendingModifiers.isEmpty()) {
						// Pops from the tail, so modifiers queued together are appended in reverse
						// order: adding A then B yields B, A.
						SpriteModifier mod = pendingModifiers.remove(pendingModifiers.size()-1);
						
						// Initialize modifier
						mod.init(this);
						
						// Add to the sprite's modifier collection
						modifiers.add(mod);
					}
					
					pendingModifier = false;
					numModifiers = modifiers.size();
				}
			}
			
			lastUpdate = Eggine.getTime();
			
			// The clear runs after the merge, so modifiers queued before the next update are
			// dropped as well.
			if (clearModifiers) {
				modifiers.clear();
				
				numModifiers = 0;
				clearModifiers = false;
			}
			
			if (numModifiers  > 0) {
				// Call onUpdate for each sprite modifier
				for (int i=0; i < numModifiers; i++) {
					sm = modifiers.get(i);
					if (sm != null) {
						sm.onUpdate(this);
						
						if (sm.expired) {
							pendingRemoveModifiers.add(sm);
						}
					}
				}
				// Remove dead modifiers
				if (!pendingRemoveModifiers.isEmpty()) {
					// Removal matches with equals, so every entry equal to an expired modifier is
					// removed.
					modifiers.removeAll(pendingRemoveModifiers);
					pendingRemoveModifiers.clear();
					
					numModifiers = modifiers.size();
				}
			}
			
			synchronized (pendingModifiers) {
				// Runs under the lock so a concurrent addModifier is not lost: either its
				// pendingModifier=true is seen here or its needsUpdate=true lands after this. Once
				// this is false, later calls do nothing until addModifier or clearModifiers sets
				// it again.
				needsUpdate = (numModifiers > 0 || pendingModifier || clearModifiers);
			}
		}
	}

	/**
	 * Takes effect at the next updateMovement.
	 */
	public void clearModifiers() {
		needsUpdate = true;
		clearModifiers = true;
	}

}
