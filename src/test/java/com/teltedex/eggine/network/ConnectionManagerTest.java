package com.teltedex.eggine.network;

import static org.junit.Assert.*;

import com.teltedex.eggine.handlers.NetworkHandler;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The engine's connection against a peer on this machine that misbehaves or goes away. */
public class ConnectionManagerTest {
	/**
	 * onConnectionLost runs on the connection's own thread while the test reads this list.
	 */
	final List<Throwable> losses = new CopyOnWriteArrayList<Throwable>();

	final NetworkHandler handler = new NetworkHandler() {
		public void onConnected(ConnectionManager conn) {
		}

		public void onConnectionLost(ConnectionManager conn, Throwable reason) {
			losses.add(reason);
		}

		public void onPacketReceived(int type, byte[] b) {
		}
	};

	/** Connects to a peer that sends these bytes and closes; returns once the loss is reported. */
	ConnectionManager lose(byte[] peerSends) throws Exception {
		// Port 0 takes any free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// Made before accept(), which blocks until this connection arrives.
			ConnectionManager cm = new ConnectionManager("127.0.0.1", server.getLocalPort(), 2000, handler);
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write(peerSends);
				peer.getOutputStream().flush();
				// The peer stays open for 200 ms after writing, so its bytes are read before the
				// close.
				Thread.sleep(200);
			}
			// Polls up to 100 × 20 ms = 2 s for the loss to be reported.
			for (int i = 0; i < 100 && losses.isEmpty(); i++)
				Thread.sleep(20);
			// Exactly one loss is expected, so losses must be empty on entry.
			assertEquals(1, losses.size());
			return cm;
		}
	}

	@Test
	public void aClosedConnectionIsLostOnceEvenWhenSentOn() throws Exception {
		ConnectionManager cm = lose(new byte[0]);
		// Sending on a lost connection returns false and must not report a second loss.
		assertFalse(cm.sendPacket(new byte[] {5}));
		assertEquals(1, losses.size());
		assertSame(losses.get(0), cm.getCloseReason());
	}

	@Test
	public void framesThatAreNoGzipOrEmptyCloseTheConnection() throws Exception {
		lose(new byte[] {0, 3, 2, 3, 4}); // a frame that is no gzip
		losses.clear();
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		new GZIPOutputStream(empty).close(); // a frame that expands to nothing
		byte[] gz = empty.toByteArray();
		// A frame is a two-byte length followed by the gzip bytes. frame[0] is left 0, which holds
		// only while gz.length is under 128. An empty gzip stream is 20 bytes, so this frame
		// starts {0, 20}.
		byte[] frame = new byte[gz.length + 2];
		frame[1] = (byte) gz.length;
		System.arraycopy(gz, 0, frame, 2, gz.length);
		lose(frame);
	}
}
