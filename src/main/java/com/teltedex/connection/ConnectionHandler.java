package com.teltedex.connection;

import com.teltedex.cestos2server.CestosClient;

import java.io.IOException;

/**
 * Interface implementation by classes that want to be notified when a new
 * message has been received from a client with the
 * {@link com.teltedex.cestos2server.CestosClient}, or when a client
 * disconnects.
 */
public interface ConnectionHandler {

	/**
	 * Called when a message has been received from a {@link CestosClient}.
	 * 
	 * @param client
	 *            The {@link CestosClient} sending the message.
	 * @param message
	 *            The byte-array sent by the {@link CestosClient}, this could be
	 *            anything you want that can be converted to a byte-array.
	 * @throws IOException
	 *             Throw an IOException if you encounter any problems parsing
	 *             the message.
	 */
	public void handleMessage(CestosClient client, byte[] message) throws IOException;

	/**
	 * Called when an error has occurred to the connection between
	 * {@code client} and this server.
	 * 
	 * @param client
	 *            The {@link CestosClient} that lost connection to the server.
	 * @param error
	 *            The error or exception that was caught.
	 */
	public void connectionLost(CestosClient client, Throwable error);
}
