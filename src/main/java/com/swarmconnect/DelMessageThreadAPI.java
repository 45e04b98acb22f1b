/*
 * Request that deletes the message thread with the given id.
 */
package com.swarmconnect;

/* package */ class DelMessageThreadAPI extends APICall {
	public int threadId;
}
