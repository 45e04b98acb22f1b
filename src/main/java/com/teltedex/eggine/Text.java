package com.teltedex.eggine;

import javax.microedition.khronos.opengles.GL10;

public class Text extends Node {

	public String text;
	protected Sprite[] sprites;
	protected Font font;
	
	protected boolean centered = false;
	public float scale;
	
	public Text(String text, Font font, int x, int y, float scale) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.scale = scale;
		
		updateSprites();
	}
	
	public void setColor(int color) {
		setRGBA((color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
	}
	
	public void setRGBA(int r, int g, int b, int a) {
		this.red = (float)r / 255.0f;
		this.green = (float)g / 255.0f;
		this.blue = (float)b / 255.0f;
		this.alpha = (float)a / 255.0f;
		
		if (sprites != null) {
			for (int i=0; i<sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].setRGBA(red, green, blue, alpha);
				}
			}
		}
	}
	
	public void scale(float s) {
		// Each glyph gets scale s. The scale is kept in the text's own units and the glyphs are
		// laid out again, so their spacing follows and a later setText keeps the scale.
		this.scale = s * font.fontSize;
		updateSprites();
	}
	
	public void setCentered() {
		centered = true;
		updateSprites();
	}
	
	public void setText(String text) {
		// Throws if text was null; an unchanged string rebuilds nothing.
		if (!this.text.equals(text)) {
			this.text = text;
			updateSprites();
		}
	}
	
	public void setPosition(int x, int y) {
		float diffX = x - this.x;
		float diffY = y - this.y;
		
		this.x = x;
		this.y = y;
		
		moveSpritesBy(diffX, diffY);
	}
	
	public void addModifier(SpriteModifier sm) {
		if (sprites != null) {
			for (int i=0; i<sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].addModifier(sm);
				}
			}
		}
	}
	
	private void updateSprites() {
		int lastChar = -1;
		
		int length = text.length();
		// Pen x in pixels; each glyph is placed at its centre by adding half its width before and
		// after.
		float x_tmp = (int)x;

		Sprite[] newSprites = new Sprite[length];
		
		for (int i=0; i<length; i++) {
			String character = text.substring(i, i+1);
			int characterIndex = Font.indexOf(character);
			float width = font.getCharacterWidth(characterIndex) / font.fontSize * scale;
			
			// Advance half the character width, since sprites are centered on their anchor
			x_tmp += width/2;
			
			// Apply text kerning
			x_tmp += font.getKerning(lastChar, characterIndex);
			
			// Reuse sprites when possible
			if (sprites != null && i < sprites.length) {
				// Existing sprites are reused by index; extra old ones beyond the new length are
				// dropped.
				newSprites[i] = sprites[i];
				newSprites[i].setPosition(x_tmp, y);
			} else {
				newSprites[i] = new Sprite(x_tmp, y, Textures.get(character));
			}
		
			// Apply text scale
			newSprites[i].scale(scale / font.fontSize);
			
			// Update and propogate properties
			newSprites[i].setTexture(Textures.get(character));
						
			newSprites[i].setRGBA(red, green, blue, alpha);
			
			x_tmp += width/2;
			
			lastChar = characterIndex;
		}
		
		if (centered) {
			// Shift left by half the total width so the line is centred on x; the 3 pixels trim
			// trailing space.
			int half = (int)((x_tmp-x-3) / 2);
			
			for (Sprite s : newSprites) {
				s.moveBy(-half, 0);
			}
		}
		
		sprites = newSprites;
		
		// Update batch size (needed for batch drawing)
		setBatchSize(length);
	}
	
	private void moveSpritesBy(float x, float y) {
		if (sprites != null) {
			for (Sprite s : sprites) {
				s.moveBy(x,y);
			}
		}
	}
	
	@Override
	public void drawFrame(GL10 gl) {
		if (visible) {
			for (int i=0; i < sprites.length; i++) {
				sprites[i].drawFrame(gl);
			}
		}
	}
	
	@Override
	public int drawFrameBatched(GL10 gl, byte[] types, int[] intVals, float[] floatVals, int currBatchedCount) {
		int counter = 0;
		
		if (!visible) return counter;
		
		for (int i=0; i < sprites.length; i++) {
			int spriteBatched = sprites[i].drawFrameBatched(gl, types, intVals, floatVals, currBatchedCount);
			
			// Advance the batch offset by the number of sprites that were batched
			if (spriteBatched > 0) {
				counter += spriteBatched;
				// Only batched sprites advance the write index, so sprites drawn directly leave no
				// gaps.
				currBatchedCount += spriteBatched;
			}
		}
		
		return counter;
	}
	
	@Override
	public void updateMovement() {
		for (int i=0; i < sprites.length; i++) {
			sprites[i].updateMovement();
		}
	}
}
