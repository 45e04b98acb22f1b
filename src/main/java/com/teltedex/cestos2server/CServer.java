package com.teltedex.cestos2server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The game server's network loop and start: accepts clients on PORT, hands their reads to
 * CestosClient.handleRead and writes what other threads queue through addPendingSend.
 */
public class CServer {
	public static final int PORT = 8889;

	/**
	 * Built at class load. If the selector cannot open, class load fails with
	 * UncheckedIOException.
	 */
	public static CServer shared = new CServer();

	private final Selector selector;
	private final ArrayList<SocketChannel> pendingSends = new ArrayList<SocketChannel>();

	private CServer() {
		try {
			selector = Selector.open();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		// GameQueue first: its static lobby field builds the one C2Server, which takes this GameQueue.
		GameQueue.getShared();
		C2Server.getShared();
		shared.run(PORT);
	}

	/**
	 * Called from any thread once data waits in the client's outgoing buffer.
	 */
	public void addPendingSend(SocketChannel sc) {
		synchronized (pendingSends) {
			pendingSends.add(sc);
		}
		// Wakes a select that may be waiting up to a second, so the send is picked up now.
		selector.wakeup();
	}

	public void run(int port) throws IOException {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.configureBlocking(false);
		server.socket().setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		server.register(selector, SelectionKey.OP_ACCEPT);
		System.out.println("Cestos server listening on port " + port);

		while (true) {
			// The timeout lets logStats run about once a second even with no traffic.
			selector.select(1000);
			// Interest ops change only on this thread; other threads just queue channels.
			synchronized (pendingSends) {
				for (SocketChannel sc : pendingSends) {
					SelectionKey key = sc.keyFor(selector);
					try {
						if (key != null && key.isValid())
							key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					} catch (CancelledKeyException e) {
						// closed by another thread meanwhile
					}
				}
				// Cleared even for channels whose keys were gone.
				pendingSends.clear();
			}

			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey key = it.next();
				// Removed by hand, or the key stays selected and is handled again next round.
				it.remove();
				if (!key.isValid())
					continue;
				if (key.isAcceptable()) {
					SocketChannel sc = server.accept();
					// A non-blocking accept returns null when nobody is waiting.
					if (sc == null)
						continue;
					sc.configureBlocking(false);
					CestosClient cc = new CestosClient(sc);
					sc.register(selector, SelectionKey.OP_READ, cc);
					C2Server.getShared().addChannel(cc);
					continue;
				}
				CestosClient cc = (CestosClient) key.attachment();
				try {
					// A false from handleRead skips the write for this client.
					if (key.isReadable() && !cc.handleRead())
						continue;
					// Write interest is dropped only when handleWrite returns true. Until then the
					// key stays writable and handleWrite runs again.
					if (key.isValid() && key.isWritable() && cc.handleWrite())
						key.interestOps(SelectionKey.OP_READ);
				} catch (IOException | CancelledKeyException e) {
					// the client was closed, here or by another thread
				}
			}
			C2Server.getShared().logStats();
		}
	}
}
