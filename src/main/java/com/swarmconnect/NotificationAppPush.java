/*
 * Notification of type APP_PUSH that needs no loading and supplies no title, message, view or icon
 * of its own. Instead, fetchPushData looks up the push payload, using the notification's data
 * value as the push id, and hands the result to a PushDataCB built with this notification and the
 * given context.
 */
package com.swarmconnect;

import android.content.Context;
import android.view.View;

public class NotificationAppPush extends SwarmNotification {
	protected NotificationAppPush() {
		type = NotificationType.APP_PUSH;
	}
	
	@Override
	protected void load() {
		/* No loading necessary */
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getMessage() {
		return null;
	}
	
	@Override
	public View getDefaultView(Context context) {
		return null;
	}
	
	@Override
	public int getIconId(Context context) {
		return 0;
	}
	
	protected void fetchPushData(Context context) {
		GetPushDataAPI api = new GetPushDataAPI();
		api.pushId = data;
		api.cb = new PushDataCB(this, context);
		api.run();
	}
	
}
