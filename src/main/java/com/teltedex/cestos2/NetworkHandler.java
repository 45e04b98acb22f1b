/*
 * Declares connection callbacks: received packets by id and bytes, connect, and loss with cause.
 */
package com.teltedex.cestos2;

import java.io.IOException;

public interface NetworkHandler {
    void onPacketReceived(int packetId, byte[] data) throws IOException;

    void onConnected(ConnectionManager connection);

    void onConnectionLost(ConnectionManager connection, Throwable exception);
}
