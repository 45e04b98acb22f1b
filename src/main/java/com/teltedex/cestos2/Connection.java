package com.teltedex.cestos2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Represents a {@code Connection} between a {@code ConnectionManager} and a peer.
 */
public class Connection {
	private InputStream in = null;
	private OutputStream out = null;
	
	/**
	 * 
	 * @param i
	 *	A stream to read raw bytes from.
	 * @param o
	 *	A stream to write raw bytes to.
	 */
	public Connection(final InputStream i, final OutputStream o) {
		this.in = i;
		this.out = o;
	}
	
	/**
	 * Largest compressed body accepted, checked when receiving. Sending does no such check.
	 */
	private static final int MAX_PACKET = 16384;
	
	/**
	 * If the underlying OutputStream is set:<br/>
	 * Compresses and writes a message, preceded by its two-byte length.<br/>
	 * If the underlying OutputStream or the message is null:<br/>
	 * Does nothing.
	 * @param uncompressed
	 * The uncompressed data of the message to send.
	 */
	public synchronized void sendMessage(final byte[] uncompressed) throws IOException {
		if (out == null || uncompressed == null) return;
		
		// This local shadows the field; the socket stream is reached through this.out below.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(uncompressed);
			gz.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		byte[] compressed = out.toByteArray();
		if (compressed.length > 0xFFFF)
			throw new IOException("Packet too large: " + compressed.length);
		
		final byte[] packetSize = new byte[2];
		// Big-endian length. For example, 300 bytes becomes 0x01 0x2C.
		packetSize[0] = (byte) (compressed.length >> 8);
		packetSize[1] = (byte) (compressed.length);
		
		this.out.write(packetSize);
		this.out.write(compressed);
	}
	
	/**
	 * Header buffer reused across calls, so receiveMessage is not safe to call from two threads at
	 * once.
	 */
	private byte[] packetSize = new byte[2];
	
	public byte[] receiveMessage() throws IOException {
		int i;

		
		// read may return fewer bytes than asked for, so the loop runs until both header bytes
		// have arrived.
		for (int header = 0; header < 2; header += i) {
			i = this.in.read(packetSize, header, 2 - header);
			if (i == -1) throw new IOException("End of Stream (in header)");
		}
		
		// Masking with 0xFF stops the sign extension of the byte values. 0x01, 0x2C gives 300.
		int packetLength = (packetSize[0] & 0xFF) << 8 | (packetSize[1] & 0xFF);
		
		if (packetLength > MAX_PACKET) {
			throw new IOException("Packet too large: " + packetLength);
		}
		
		byte[] compressed = new byte[packetLength];
		// read counts the bytes still missing; each pass writes at offset length minus read.
		for (int read = packetLength; read > 0; read -= i) {
			i = this.in.read(compressed, compressed.length - read, read);
			if (i == -1) throw new IOException("End of Stream (in packet)");
		}
		
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Corrupt gzip data becomes an IOException, so the caller closes the connection.
		try (final GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			IOUtils.copy(gz, out);
		} catch (IOException e) {
			throw new IOException("Bad Packet", e);
		}
		
		byte[] decompressed = out.toByteArray();
		
		return decompressed;
	}
}
