package com.teltedex.eggine;

/**
 * The engine's random numbers. seed is the generator's whole state, so assigning it reseeds, and
 * clients given the same seed draw the same sequence.
 */
public class Random {
	public long seed;

	private int next(int bits) {
		// A 48-bit linear congruential step with java.util.Random's constants. Here the seed is
		// used unscrambled, so the sequence differs from java.util.Random's for the same seed.
		seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (seed >>> (48 - bits));
	}

	/** A number in [0, n). */
	public int nextInt(int n) {
		// Scales a 31-bit draw into [0, n) without modulo. With n = 10, a draw of 2^30 gives 5.
		return (int) ((n * (long) next(31)) >> 31);
	}

	/** A number in [min, max). */
	public int nextInt(int min, int max) {
		// max must be greater than min.
		return min + nextInt(max - min);
	}

	/** A number in [0, 1). */
	public float nextFloat() {
		// 24 bits exactly fill a float's significand.
		return next(24) / (float) (1 << 24);
	}
}
