/*
 * Request buying a listing; its results give an inventory list and a purchase status.
 */
package com.swarmconnect;

import java.util.List;

/* package */ class PurchaseItemAPI extends APICall {
	public int listingId;
	
	public transient List<SwarmStoreItem> inventory;
	public transient int purchaseStatus;
}
