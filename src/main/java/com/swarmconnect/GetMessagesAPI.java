package com.swarmconnect;

import java.util.List;

/* package */ class GetMessagesAPI extends APICall {
	/* Input params */
	public int threadId;
	/**
	 * otherId is sent with threadId; an unset int goes as 0.
	 */
	public int otherId;
	
	/* Response params */
	public transient List<SwarmMessage> messages;
}
