/*
 * Request carrying an online flag that defaults to false.
 */
package com.swarmconnect;

/* package */ class UpdateStatusAPI extends APICall {
	public boolean online = false;
}
