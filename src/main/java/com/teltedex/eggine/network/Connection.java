/*
 * Frames gzip-compressed messages over a pair of byte streams. Each message is compressed, then
 * written as a two-byte big-endian length followed by the compressed bytes. receiveMessage reads
 * that header, rejects lengths above 16384, reads exactly that many bytes and returns them
 * decompressed.
 */
package com.teltedex.eggine.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class Connection {
	private static final int MAX_PACKET = 0x4000;
	
	private InputStream in = null;
	private OutputStream out = null;
	
	/**
	 * Header buffer reused by every receiveMessage call.
	 */
	private byte[] packetSize = new byte[2];
	
	public Connection(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}
	
	public synchronized void sendMessage(byte[] msg) throws IOException {
		if (out == null || msg == null)
			return;
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gout;
		try {
			gout = new GZIPOutputStream(bout);
			gout.write(msg);
			gout.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		msg = bout.toByteArray();
		// The limit applies to the compressed size, which must fit in the two header bytes; for
		// example, 300 bytes gives header bytes 1 and 44.
		if (msg.length > 0xFFFF)
			throw new IOException("Packet too large: " + msg.length);
		
		out.write(new byte[] { (byte)(msg.length >> 8), (byte)msg.length });
		out.write(msg);
	}
	
	public byte[] receiveMessage() throws IOException {
		// Read header
		int read = 0;
		int num;
		// A read may return fewer bytes than asked for, so the loop runs until both header bytes
		// arrive.
		while (read < 2) {
			num = in.read(packetSize, read, 2-read);
			if (num == -1)
				throw new IOException("End of Stream (in header)");
			read += num;
		}
		
		// Extract packet size
		read = ((packetSize[0]&0xFF) << 8) | (packetSize[1]&0xFF);
		if (read > MAX_PACKET)
			throw new IOException("Packet too large: " + read);
		
		// Read the full packet
		byte[] b = new byte[read];
		while (read > 0) {
			// The offset b.length - read places each chunk right after the bytes already read.
			num = in.read(b, b.length - read, read);
			if (num == -1)
				throw new IOException("End of Stream (in packet)");
			read -= num;
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPInputStream gin;
		try {
			gin = new GZIPInputStream(new ByteArrayInputStream(b));
			IOUtils.copy(gin, bout);
		} catch (IOException e) {
			throw new IOException("Bad Packet", e);
		}
		b = bout.toByteArray();
		
		return b;
	}
}
