package com.swarmconnect;

import java.util.List;

/* package */ class GetAppsListAPI extends APICall {
	/* Return values */
	public transient List<SwarmApplication> apps;
}
