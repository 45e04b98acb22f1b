/*
 * Contract for messages that turn themselves into bytes and rebuild themselves from the first len
 * bytes of a buffer.
 */
package com.teltedex.packets;

import java.io.IOException;

public interface Payload {
	public void fromPayload(byte[] payload, int len) throws IOException;
	public byte[] getPayload();
}
