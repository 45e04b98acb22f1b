/*
 * Base for calls that send user id zero and an empty auth value instead of the user's own.
 */
package com.swarmconnect;

/* package */ class PublicAPICall extends APICall {
	@Override
	protected int getUserId() {
		return 0;
	}

	@Override
	protected String getUserAuth() {
		return "";
	}
}
