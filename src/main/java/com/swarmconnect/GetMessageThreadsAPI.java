package com.swarmconnect;

import java.util.List;

/* package */ class GetMessageThreadsAPI extends APICall {
	/* Response params */
	public transient List<SwarmMessageThread> threads;
}
