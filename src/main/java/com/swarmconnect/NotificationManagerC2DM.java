/*
 * Receives C2DM events and drives device registration. start requires an activity and a usable
 * sender email, then registers when a user is logged in and no registration id is stored.
 * onRegistered forwards the new id to the server through C2DMRegistrationAPI, again only when a
 * user is logged in. Incoming messages start a PushNotificationRunnable on a new thread, and
 * errors mark C2DMState failed. One static instance is shared, and every constructor call
 * overwrites it.
 */
package com.swarmconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;

public class NotificationManagerC2DM extends C2DMBaseReceiver implements C2DMCallbacks {
	public NotificationManagerC2DM() {
		super("dummy@google.com");
		
		// Every new receiver replaces the shared instance, so getInstance returns the latest one.
		instance = this;
	}
	
	protected static NotificationManagerC2DM getInstance() {
		if (instance == null) {
			instance = new NotificationManagerC2DM();
		}
		
		return instance;
	}
	
	private static NotificationManagerC2DM instance = null;
	
    @Override
    public void onRegistered(Context context, String registrationId) {
    	if (Swarm.user != null) {
    		C2DMRegistrationAPI api = new C2DMRegistrationAPI();
    		api.registrationId = registrationId;
    		api.run();
    	}
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
	    Bundle extras = intent.getExtras();
	    
	    Log.i(Conf.TAG, "onMessage()");
	    
	    if(extras != null) {
	    	String notificationType = extras.getString("notificationType");
	    	
	    	Log.i(Conf.TAG, "NotificationType: " + notificationType + ", activity: " + Swarm.activity);
	    	
	    	// Push-type messages are handled even with no activity; other types are handled only
	    	// while Swarm.activity is set.
	    	if((notificationType != null && notificationType.equalsIgnoreCase("app_push_notification")) || Swarm.activity != null) {
	    		new Thread(new PushNotificationRunnable(this, ctx)).start();
	    	}
	    }
	}

	@Override
	public void onError(Context ctx, String err) {
		Log.i(Conf.TAG, "C2DM Error occured!!! " + err);
		
		C2DMState.setFailed();
	}

	@Override
	public void start() {
		try {
			// Needs an activity, and outside the Swarm package a sender other than the default one
			if (Swarm.activity == null || Swarm.activity.getPackageName().equalsIgnoreCase("com.swarmconnect") == false
					&& Swarm.c2dmEmail.equalsIgnoreCase("c2dm-sender@default.example")) {
				Log.i(Conf.TAG, "C2DM is not properly initialized (need to call Swarm.init() with a C2DM email address");
				
				C2DMState.setFailed();
				
				return;
			}
			
			if (Swarm.user != null) {
				String regId = C2DMessaging.getRegistrationId(Swarm.activity.getApplicationContext());
				
				// Registration is requested only when nothing is stored yet, so an existing id is
				// reused.
				if (regId == null || regId.length() == 0) {
					C2DMessaging.register(Swarm.activity, Swarm.c2dmEmail);
				}
			}
		} catch (Exception e) {
			C2DMState.setFailed();
		}
		
		C2DMState.setReady();
	}
	
	@Override
	public void stop() {
		Log.i(Conf.TAG, "c2dm stopping");
	}
}
