/*
 * Serializes values big-endian into an in-memory buffer: callers write fields in order and take
 * the result with getBytes, which can be called repeatedly.
 */
package com.teltedex.connection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the fields that {@link TypesReader} reads; see there for the layout.
 */
public class TypesWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeByte(int v) {
		out.write(v);
	}

	public void writeBoolean(boolean v) {
		out.write(v ? 1 : 0);
	}

	/**
	 * Writes the most significant byte first; ByteArrayOutputStream.write keeps only the low 8
	 * bits of its argument, so no masking is needed. For example, 0x01020304 gives 01 02 03 04.
	 */
	public void writeUINT32(int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public void writeUINT64(long v) {
		writeUINT32((int) (v >>> 32));
		writeUINT32((int) v);
	}

	public void writeBytes(byte[] b) {
		out.write(b, 0, b.length);
	}

	public void writeString(String s) {
		if (s == null) {
			// A null string is only the length -1, four 0xFF bytes, with no body.
			writeUINT32(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeUINT32(b.length);
		writeBytes(b);
	}

	public void writeIntArray(int[] a) {
		writeUINT32(a.length);
		for (int v : a)
			writeUINT32(v);
	}

	public void writeFloatArray(float[] a) {
		writeUINT32(a.length);
		for (float v : a)
			writeUINT32(Float.floatToIntBits(v));
	}

	public byte[] getBytes() {
		return out.toByteArray();
	}
}
