/*
 * Request marking the message thread with the given id as viewed.
 */
package com.swarmconnect;

/* package */ class MessageThreadViewedAPI extends APICall {
	public int threadId;
}
