/*
 * Public call listing accounts for a device; each result user also carries a provider name.
 */
package com.swarmconnect;

import java.util.List;

/* package */ class GetDeviceAccountsAPI extends PublicAPICall {
	public static class ExternalSwarmUser extends SwarmUser {
		public String provider;
	}

	/* Parameters */
	public String device;
	
	/* Return values */
	public transient List<ExternalSwarmUser> users;
}
