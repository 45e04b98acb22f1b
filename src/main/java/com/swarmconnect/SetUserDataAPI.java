/*
 * Request storing a data string under the given key.
 */
package com.swarmconnect;

/* package */ class SetUserDataAPI extends APICall {
	public String key;
	public String data;
}
