package com.swarmconnect;

/* package */ class ResetPasswordAPI extends PublicAPICall {
	/* Input params */
	public String email;
}
