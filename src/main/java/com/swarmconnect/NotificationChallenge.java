/*
 * Notification of type CHALLENGE with fixed title and message strings. Its load step requests the
 * challenge whose id is the notification's data value and passes this notification to ChallengeCB.
 */
package com.swarmconnect;

import android.content.Context;

public class NotificationChallenge extends SwarmNotification {
	protected NotificationChallenge() {
		type = NotificationType.CHALLENGE;
	}
	
	@Override
	protected void load() {
		GetChallengeAPI api = new GetChallengeAPI();
		api.challengeId = data;
		api.cb = new ChallengeCB(this);
		api.run();
	}
	
	@Override
	public String getTitle() {
		return "Challenge";
	}
	
	@Override
	public String getMessage() {
		return "Challenge text";
	}
	
	@Override
	public int getIconId(Context context) {
		String package_name = context.getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no swarm_trophy drawable exists in the app package.
        return context.getApplicationContext().getResources().getIdentifier("@drawable/swarm_trophy", null, package_name);
	}

	public SwarmChallenge challenge;
}
