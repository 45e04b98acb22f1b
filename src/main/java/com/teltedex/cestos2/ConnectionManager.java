package com.teltedex.cestos2;

import android.util.Log;

import com.teltedex.packets.PacketDisconnect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection orientated networking environment that provides a very simplified<br/>
 * communication layer over a single socket and its {@code Connection}.
 */
public class ConnectionManager {
	private String host;
	private int port;
	
	private Socket sock;
	
	private Connection conn;
	
	private Thread receiveThread;
	
	private NetworkHandler handler;
	
	/**
	 * Set in initialize before the receive thread starts; cleared by close.
	 */
	public boolean connected = false;
	
	/**
	 * Lock guarding sends; notified when the connection closes.
	 */
	private Object connectionSema = new Object();
	
	/**
	 * Instantiates a new connection manager that will communicate both ways between<br/>
	 * a TCP server-socket and a client. Messages will be send from client to server<br/>
	 * and from server to client. Confirmations won't be provided.
	 * @param h
	 * A hostname to connect to.
	 * @param p
	 * A port to connect to.
	 * @param timeout
	 * The amount of time in which a connection attempt will fail if connection has not<br/>
	 * succeeded in that time span. In milliseconds.
	 * @param handler
	 * An implementation of NetworkHandler that will handle received packets and be<br/>
	 * told when the connection is made or lost.
	 */
	public ConnectionManager(final String h, final int p, final int timeout, final NetworkHandler handler) throws IOException {
		this.host = h;
		this.port = p;
		this.handler = handler;
		
		initialize(timeout);
	}

	/**
	 * Specifies that connectivity should not be delayed by Nagle's Algorithm. This allows<br/>
	 * more rapid communication from client to server and vice versa.
	 * @param on
	 */
	public void setTcpNoDelay(boolean on) throws IOException {
		sock.setTcpNoDelay(on);
	}
	
	/**
	 * The read timeout may be enabled on a per-socket basis. Every read() call on the<br/>
	 * {@code InputStream} associated this {@code ConnectionManager}'s {@code Socket} will block for<br/>
	 * no more than specified by timeout milliseconds. Value must be >= 0, but 0 denotes<br/>
	 * options for the connection to block forever.
	 * @param timeout
	 * A time value in milliseconds.
	 */
	public void setSoTimeout(int timeout) throws IOException {
		sock.setSoTimeout(timeout);
	}
	
	/**
	 * Enables or disables periodic TCP keep-alives on the socket, so that a dead<br/>
	 * connection can be detected.
	 * 
	 */
	public void setKeepAlive(boolean on) throws IOException {
		sock.setKeepAlive(on);
	}
	
	/**
	 * Attempts to send a packet of bytes to a remote socket.<br/>
	 * All packets sent will be GZip'd.
	 * @param bytes the message to send
	 * @return {@code true} if the packet was sent correctly, {@code false} otherwise.
	 */
	public boolean sendPacket(byte[] bytes) {
		try {
			this.sendBytes(bytes);
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Closing here also notifies the handler of the loss before this method returns false.
			close(new Throwable("Error in ConnectionManager.sendPacket: " + e.getCause()));
			
			return false;
		}
	}
	
	/**
	 * Alerts remote interface, if possible, that this connection is being closed by the<br/>
	 * local application in an intentional fashion, then closes the connection.
	 */
	public void disconnect(String reason) {
		// A send failure is swallowed; the finally block closes the connection either way.
		try {
			if (reason == null) reason = "Unknown Reason";
			
			this.sendPacket((new PacketDisconnect(0, reason)).getPayload());
		} catch (Exception e) {
			// ignore //
		} finally { this.close(new Throwable(reason)); }
	}
	
	/**
	 * <ol>Closes an active connection to a remote interface as well as cleans up provided resources.
	 * <li>Close output stream.</li>
	 * <li>Close socket reference.</li>
	 * <li>Release lock (wait sema).</li>
	 * <li>Handle connection lost.</li>
	 */
	protected void close(Throwable reason) {
		// Guard makes close idempotent. The receive thread and senders can both reach it; the
		// check-and-set runs under the send lock, so only one of them closes.
		synchronized(this.connectionSema) {
			if (!connected) return;
			connected = false;
		}
		
		Log.i(Conf.TAG, "Closing connection: " + reason);
		
		try {
			// Closing the output stream first sends FIN to the peer, and the socket is still
			// closed if that fails.
			this.sock.getOutputStream().close();
		} catch (IOException e) {
			// ignore //
		} finally {
			//in any case, this needs to run...
			try {
				this.sock.close();
			} catch (IOException e) {
				// ignore
			}
		}
		
		// Wakes any thread waiting on the semaphore once the connection is gone.
		synchronized(this.connectionSema) {
			this.connectionSema.notifyAll();
		}
		
		synchronized (this) {
			if (this.handler != null) {
				this.handler.onConnectionLost(this, reason);
			}
		}
	}
	
	/**
	 * Initiates a new {@code Socket} connection with a given host and port. If the connection<br/>
	 * cannot be made before the timeout expires the method will throw an {@code IOException}.
	 * @param connectTimeout A time value, in milliseconds, until the connection attempt fails.
	 */
	private void connect(int connectTimeout) throws IOException {
		this.sock = new Socket();
		
		this.sock.connect(new InetSocketAddress(this.host, this.port), connectTimeout);
		// Connect uses its own timeout; reads block without limit until initialize sets 15 s.
		this.sock.setSoTimeout(0);
	}
	
	/**
	 * <ol>Initializes a new connection manager, when the object is constructed.
	 * <li>Connect to remote host on a designated port with a timeout.</li>
	 * <li>Start the receiving thread.</li>
	 * @param timeout
	 * a value in milliseconds.
	 */
	public void initialize( int timeout ) throws IOException {
		connect(timeout);
		
		// The Connection must exist before the receive thread starts, because receiveLoop
		// dereferences conn.
		this.conn = new Connection(this.sock.getInputStream(), this.sock.getOutputStream());
		
		this.receiveThread = new Thread(new Runnable() {
			public void run() {
				try {
					receiveLoop();
				} catch (IOException e) {
					close(e);
				}
			}
		});
		
		// Daemon, so an open connection does not keep the process alive.
		this.receiveThread.setDaemon(true);
		
		// The receive thread starts last, so a close from it always runs, and no packet arrives
		// before connected is set and onConnected is called.
		this.connected = true;
		this.setKeepAlive(true);
		this.setSoTimeout(15 * 1000);
		this.setTcpNoDelay(true);
		if (this.handler != null) {
			this.handler.onConnected(this);
		}
		this.receiveThread.start();
	}
	
	/**
	 * Sends a message to the remote interface.<br/>
	 * Messages are sent over an active communication channel set up by {@code ConnectionManager}.
	 * @param msg
	 * The bytes to send over TCP.
	 */
	public void sendBytes(final byte[] msg) throws IOException {
		// Holding the lock serialises sends. close(e) runs under this lock, so onConnectionLost is
		// called with it held.
		synchronized(this.connectionSema) {
			if ((!this.connected) || (this.conn == null))
				// Don't try sending a packet on a closed connection, duh //
				throw new IOException("sendMessage() on a closed connection");
			
			try {
				this.conn.sendMessage(msg);
			} catch (IOException e) {
				close(e);
				throw e;
			}
		}
	}
	
	/**
	 * Receives and handles incoming messages from the remote interface.<br/>
	 * Messages are receiving over an active communication channel set up by {@code ConnectionManager}.
	 * @throws IOException
	 */
	public void receiveLoop() throws IOException {
		// Runs until receiveMessage throws or a packet with id 0 arrives; both end in close() via
		// the thread's catch.
		while (true) {
			final byte[] msg = this.conn.receiveMessage();
			
			if (msg == null) {
				throw new IOException("Peer sent DISCONNECT");
			} else if (msg.length == 0) {
				throw new IOException("Empty Packet");
			} else {
				// packet id 0 is a disconnect from the server
				if ((msg[0] & 0xFF) == 0) {
					throw new IOException("Server sent Disconnect Packet");
				}
				
				if (this.handler != null) {
					this.handler.onPacketReceived((msg[0] & 0xFF), msg);
				}
			}
		}
	}
}
