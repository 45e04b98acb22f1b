/*
 * Public call with no inputs whose result is the store contents.
 */
package com.swarmconnect;

/* package */ class GetStoreAPI extends PublicAPICall {
	public transient SwarmStore store;
}
