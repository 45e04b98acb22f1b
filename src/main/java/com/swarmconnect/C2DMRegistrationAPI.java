/*
 * Request carrying a C2DM registration id, sent from NotificationManagerC2DM.onRegistered.
 */
package com.swarmconnect;

/* package */ class C2DMRegistrationAPI extends APICall {
	public String registrationId;
}
