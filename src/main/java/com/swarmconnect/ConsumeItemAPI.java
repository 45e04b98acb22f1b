/*
 * Request naming one inventory item to consume by its id.
 */
package com.swarmconnect;

/* package */ class ConsumeItemAPI extends APICall {
	public int itemId;
}
