package com.swarmconnect;

/* package */ class GetNumNewMessagesAPI extends APICall {
	/* Response params */
	public int newMessages; 
}
