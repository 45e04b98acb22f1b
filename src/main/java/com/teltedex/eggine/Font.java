package com.teltedex.eggine;

/**
 * Metrics of a bitmap font whose glyphs are textures named by their character: a glyph's width is
 * its texture's width, and fontSize is the tallest glyph's height, the unit Text scales by.
 */
public class Font {
	public final String name;
	/**
	 * Starts at 1 so that a font with no glyph textures still has a non-zero size.
	 */
	public float fontSize = 1;

	private final String[] characters;

	/**
	 * A glyph's index is its position in this string, printable ASCII from space to tilde.
	 * Reordering it changes every index.
	 */
	private static final String CHARACTERS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	public Font(String name) {
		this.name = name;
		characters = new String[CHARACTERS.length()];
		for (int i = 0; i < characters.length; i++) {
			characters[i] = CHARACTERS.substring(i, i + 1);
			Texture t = Textures.get(characters[i]);
			// Keeps the tallest glyph's height.
			if (t != null && t.height > fontSize)
				fontSize = t.height;
		}
	}

	/** The glyph index of a one-character string, or -1 when the font has no such glyph. */
	public static int indexOf(String ch) {
		return CHARACTERS.indexOf(ch);
	}

	public float getCharacterWidth(int index) {
		// An unknown character, or one whose texture is missing, is drawn half the font size wide.
		if (index < 0)
			return fontSize / 2;
		Texture t = Textures.get(characters[index]);
		return t == null ? fontSize / 2 : t.width;
	}

	/** Extra space between two glyphs; this font is not kerned. */
	public float getKerning(int prev, int index) {
		return 0;
	}
}
