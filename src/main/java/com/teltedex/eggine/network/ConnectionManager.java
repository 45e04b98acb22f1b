package com.teltedex.eggine.network;

import com.teltedex.eggine.handlers.NetworkHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Owns one socket. Connects it, starts a daemon receive thread, and reports packets and the loss
 * of the connection to the handler.
 */
public class ConnectionManager {
	private Connection conn;
	
	public boolean connected = false;
	
	private final Socket sock = new Socket();
	/**
	 * Guards connClosed and serializes sends.
	 */
	private Object connectionSema = new Object();
	private boolean connClosed = false;
	private Throwable reasonClosed = null;
	private String host;
	private int port;
	private NetworkHandler handler;
	private Thread receiveThread;
	
	public ConnectionManager(String hostName, int portNumber, int timeout, NetworkHandler handler) throws IOException {
		this.host = hostName;
		this.port = portNumber;
		this.handler = handler;
		initialize(timeout);
	}
	
	public void setTcpNoDelay(boolean on)throws IOException {
		sock.setTcpNoDelay(on);
	}
	
	public void setSoTimeout(int timeout) throws IOException {
		sock.setSoTimeout(timeout);
	}
	
	public void setKeepAlive(boolean keepAliveOn) throws IOException {
		sock.setKeepAlive(keepAliveOn);
	}
	
	public boolean sendPacket(byte[] b) {
		// Send the packet
		try {
			sendBytes(b);
		} catch (IOException e) {
			e.printStackTrace();
			this.close(new Throwable("Error in ConnectionManager.sendPacket: " + e.getCause()));
			return false;
		}
		
		return true;
	}
	
	public Throwable getCloseReason() {
		synchronized (connectionSema) {
			return reasonClosed;
		}
	}
	
	public void close(Throwable reason) {
		// Only the first close runs, so the handler hears of the loss once, with its first reason.
		synchronized (connectionSema) {
			if (connClosed)
				return;
			connClosed = true;
		}
		reasonClosed = reason;
		
		// Disconnect the socket
		try { sock.close(); } catch (IOException e) {}
		
		// Mark the connection closed
		synchronized (connectionSema) {
			connClosed = true;
			connectionSema.notifyAll();
		}
		
		synchronized(this) {
			// Notify disconnection
			if (handler != null) {
				// The handler gets the first close reason, which is null after close(null).
				handler.onConnectionLost(this, reasonClosed);
			}
			
			// We're not connected anymore
			connected = false;
		}
	}
		
	private void connect(int timeout) throws IOException {
		sock.connect(new InetSocketAddress(this.host, this.port), timeout);
		// No read timeout by default. initialize() sets 15000 ms afterwards when a handler is
		// given.
		sock.setSoTimeout(0);
	}
	
	public void initialize(int timeout) throws IOException {
		// Connect to the server
		connect(timeout);
		
		// Set up the connection
		conn = new Connection(sock.getInputStream(), sock.getOutputStream());
		
		// Start the receive thread
		receiveThread = new Thread(new Runnable() {
			public void run() {
				try {
					receiveLoop();
				} catch (IOException e) {
					// Every exit from receiveLoop is an exception, so the connection always ends
					// up closed with that cause.
					close(e);
				}
			}
		});
		// Daemon, so this thread does not keep the JVM running.
		receiveThread.setDaemon(true);
		
		// Do the following if a handler exists; the receive thread starts after, so no packet
		// arrives before the handler is told of the connection.
		if (handler != null) {
			connected = true;
			
			setKeepAlive(true);
			setSoTimeout(15000);
			setTcpNoDelay(true);
			
			handler.onConnected(this);
		}
		receiveThread.start();
	}
	
	public void sendBytes(byte[] msg) throws IOException {
		synchronized (connectionSema) {
			if (connClosed || conn == null)
				throw (IOException)new IOException("sendMessage() on a closed connection").initCause(reasonClosed);
			try {
				conn.sendMessage(msg);
			} catch (IOException e) {
				// A failed write closes the connection before the error is rethrown.
				close(e);
				throw e;
			}
		}
	}
	
	public void receiveLoop() throws IOException {
		while (true) {
			byte[] msg = conn.receiveMessage();
			
			if (msg == null)
				throw new IOException("Peer sent DISCONNECT");
			else if (msg.length == 0)
				throw new IOException("Empty Packet");
			else if ((msg[0]&0xFF) == 0)
				throw new IOException("Server sent Disconnect Packet");
			
			if (handler != null) {
				handler.onPacketReceived((msg[0]&0xFF), msg);
			}
		}
	}
}
