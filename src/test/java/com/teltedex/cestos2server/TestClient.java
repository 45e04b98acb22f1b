package com.teltedex.cestos2server;

import static org.junit.Assert.*;

import com.teltedex.cestos2.Connection;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketAuth;
import com.teltedex.packets.PacketPing;
import com.teltedex.packets.PacketPlayerInfo;
import com.teltedex.packets.PacketPurchasableList;
import com.teltedex.packets.PacketVersion;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** One player on a socket to the game server, speaking through the client's framing. */
public class TestClient implements Closeable {
	public final Socket socket;
	public final Connection conn;
	public PlayerData me;

	public TestClient() throws IOException {
		socket = new Socket("127.0.0.1", CServer.PORT);
		// Any read that waits longer than 5 s throws SocketTimeoutException, so a test waiting for
		// a packet that never comes fails instead of hanging.
		socket.setSoTimeout(5000);
		conn = new Connection(socket.getInputStream(), socket.getOutputStream());
	}

	/** Connects, reads the greeting and authenticates as a player. */
	public static TestClient login(int swarmId, String name) throws IOException {
		TestClient c = new TestClient();
		// expect() asserts the exact class of the next packet that is not a ping, so these calls
		// must follow the order in which the greeting arrives.
		c.expect(PacketVersion.class);
		c.expect(PacketPurchasableList.class);
		c.send(new PacketAuth(swarmId, name));
		c.me = c.expect(PacketPlayerInfo.class).playerData;
		return c;
	}

	public void send(Packet p) throws IOException {
		conn.sendMessage(p.getPayload());
	}

	public Packet next() throws IOException {
		byte[] data = conn.receiveMessage();
		// The first byte is the type, masked so that bytes above 127 stay positive (byte -1 gives
		// 255). An empty message throws ArrayIndexOutOfBoundsException here.
		return Packet.build(data, data[0] & 0xff);
	}

	/** The next packet of this type; keep-alive pings on the way are passed over. */
	public <T extends Packet> T expect(Class<T> type) throws IOException {
		Packet p;
		do {
			p = next();
		} while (p instanceof PacketPing && type != PacketPing.class);
		// The class must match exactly, so a subclass of type fails here.
		assertSame(type, p.getClass());
		return type.cast(p);
	}

	/** The next packet of this type, passing over all others. */
	public <T extends Packet> T skipTo(Class<T> type) throws IOException {
		Packet p;
		// Subclasses match. Only the read timeout ends this loop, and only if the server goes
		// quiet for 5 s.
		while (!type.isInstance(p = next()))
			;
		return type.cast(p);
	}

	/** Asserts that nothing but keep-alive pings arrives within the given time. */
	public void expectNothing(int millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		try {
			Packet p;
			do {
				// The remaining time is recomputed before each read, so millis bounds the whole
				// wait, not each packet. The floor of 1 is needed because a timeout of 0 means
				// wait forever and a negative one throws.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				p = next();
			} while (p instanceof PacketPing);
			fail("unexpected " + p.getClass().getSimpleName());
		} catch (SocketTimeoutException expected) {
		} finally {
			// Restores the usual timeout even after fail().
			socket.setSoTimeout(5000);
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
