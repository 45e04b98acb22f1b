/*
 * Request sending a message to a user; results give the thread id and whether the thread is new.
 */
package com.swarmconnect;

/* package */ class SendMessageAPI extends APICall {
	public int toUserId;
	public String message;
	
	/* Return vals */
	public transient boolean newThread;
	public transient int threadId;
}
