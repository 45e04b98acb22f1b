/*
 * Callbacks through which a ConnectionManager reports connecting, losing the connection with a
 * reason, and each received packet.
 */
package com.teltedex.eggine.handlers;

import com.teltedex.eggine.network.ConnectionManager;

import java.io.IOException;

public interface NetworkHandler {	
	public void onConnected(ConnectionManager conn);
	public void onConnectionLost(ConnectionManager conn, Throwable reason);
	
	public void onPacketReceived(final int type, final byte[] b) throws IOException;
}
