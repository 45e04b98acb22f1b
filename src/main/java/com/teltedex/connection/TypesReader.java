/*
 * Reads forward from off within the given range. Before each read it checks that enough bytes
 * remain before end; a short buffer throws IOException and pos is not advanced. Arrays are checked
 * for their whole length before anything is allocated, and all values are read in the order
 * written.
 */
package com.teltedex.connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fields that {@link TypesWriter} writes: big-endian integers, strings as a UINT32 byte
 * length (0xFFFFFFFF for null) followed by UTF-8, arrays as a UINT32 count followed by the items.
 */
public class TypesReader {
	private final byte[] buf;
	private int pos;
	private final int end;

	public TypesReader(byte[] b) {
		this(b, 0, b.length);
	}

	public TypesReader(byte[] b, int off, int len) {
		buf = b;
		pos = off;
		end = off + len;
	}

	private void need(int n) throws IOException {
		// A negative n also fails, so a negative length never reaches the array code.
		if (n < 0 || end - pos < n)
			throw new IOException("Packet too short: need " + n + " bytes, " + (end - pos) + " left");
	}

	public int readByte() throws IOException {
		need(1);
		return buf[pos++] & 0xff;
	}

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	public int readUINT32() throws IOException {
		need(4);
		int v = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
		pos += 4;
		return v;
	}

	public long readUINT64() throws IOException {
		// Each half is masked to unsigned before joining, so a low half such as 0x80000000 doesn't
		// sign-extend over the high half.
		long high = readUINT32() & 0xffffffffL;
		return (high << 32) | (readUINT32() & 0xffffffffL);
	}

	public byte[] readBytes(int n) throws IOException {
		need(n);
		byte[] out = new byte[n];
		System.arraycopy(buf, pos, out, 0, n);
		pos += n;
		return out;
	}

	public String readString() throws IOException {
		int len = readUINT32();
		// 0xFFFFFFFF reads as -1 and means null. Any other length of 2^31 or more is negative and
		// fails in need.
		if (len == -1)
			return null;
		return new String(readBytes(len), StandardCharsets.UTF_8);
	}

	private int readCount(int itemSize) throws IOException {
		int n = readUINT32();
		// Checks the count times the item size before the caller allocates, so 1000 ints need 4000
		// bytes left. A negative count is passed on as -1 so that it fails.
		need(n < 0 ? -1 : n * itemSize);
		return n;
	}

	public int[] readIntArray() throws IOException {
		int[] out = new int[readCount(4)];
		for (int i = 0; i < out.length; i++)
			out[i] = readUINT32();
		return out;
	}

	public float[] readFloatArray() throws IOException {
		float[] out = new float[readCount(4)];
		for (int i = 0; i < out.length; i++)
			out[i] = Float.intBitsToFloat(readUINT32());
		return out;
	}
}
