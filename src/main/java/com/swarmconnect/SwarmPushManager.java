package com.swarmconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Default push manager for sending notifications to users. Primary job is to throw notifications into the Android tray
 * when requested, as well as providing hooks to custom push reciever classes.
 * 
 */
public class SwarmPushManager {
	/** Abstract class used for a custom push reciever. Create one of these to add custom push notification support. */
	public static abstract class PushReceiver {
		/**
		 * This method is called whenever a new push notification is received from the Swarm servers.
		 * @param data Custom data parameter that was passed with the push notification.
		 */
		public abstract void pushReceived(Context context, String data);
	}
	
	/**
	 * If you want to use a custom push reciever, set it with
	 * this method. Typically you'll set a push reciever in your main activity's onCreate() method. 
	 * @param recieverClass A class that extends PushReciever.
	 */
	public static void setPushReciever(Class<? extends PushReceiver> recieverClass) {
		// Without Swarm.appContext the class name is silently not saved.
		if (Swarm.appContext != null) {
			SharedPreferences.Editor ed = Swarm.appContext.getSharedPreferences("com.swarmconnect", Context.MODE_PRIVATE).edit();
			
			// Stores only the class name, which pushReceived loads later by reflection.
			ed.putString("push_receiver_class", recieverClass.getName());
			
			ed.commit();
		}
	}
	
	/**
	 * Returns null when ctx is null or no receiver has been registered.
	 */
	private static String getReceiverClassName(Context ctx) {
		if (ctx != null) {
			return ctx.getSharedPreferences("com.swarmconnect", Context.MODE_PRIVATE).getString("push_receiver_class", null);
		}
		
		return null;
	}
	
	/**
	 * A fixed id means each tray push replaces the previous one, and cancel can find it.
	 */
	public static final int SWARM_TRAY_NOTIFICATION_ID = 176241578;
	
	/**
	 * Expects JSON whose type is "tray" or "custom"; other types and malformed data are ignored.
	 */
	public static void pushReceived(Context ctx, String data) {
		try {
			JSONObject json = new JSONObject(data);
			
			if (json != null) {
				String type = json.optString("type");
				
				if (type.equalsIgnoreCase("tray")) {
					/* Use a tray notification */
					JSONObject pushData = json.getJSONObject("data");
					
					String title = pushData.optString("title");
					String desc = pushData.optString("description");
					
					// optString gives "" for a missing title, so untitled tray pushes are skipped.
					if (title != null && title.length() > 0) {
						showTrayNotification(ctx, title, desc);
					}
				} else if (type.equalsIgnoreCase("custom")) {
					/* Use a custom reciever class */
					String custom_data = json.optString("data");
					String classname = getReceiverClassName(ctx);
					
					if (classname != null) {
						Class<?> receiverClass = null;
						
						try {
							ClassLoader cl = SwarmPushManager.class.getClassLoader();

							// Loaded with this class's loader; the receiver needs an accessible
							// no-arg constructor.
							receiverClass = cl.loadClass(classname);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Disabled pushes are dropped only for custom receivers; tray pushes
						// ignore the setting.
						if (receiverClass != null) {
							// Throw out the push if it is disabled
							if (pushEnabled()) {
								try {
									/* Fire off the event */
									PushReceiver receiver = (PushReceiver)receiverClass.newInstance();
			
									receiver.pushReceived(ctx, custom_data);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Ignore malformed push data
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to true, both with no app context and with no stored setting.
	 */
	public static boolean pushEnabled() {
		if (Swarm.appContext == null) {
			return true;
		}
		
		SharedPreferences prefs = Swarm.appContext.getSharedPreferences("com.swarmconnect", Context.MODE_PRIVATE);
		
		return prefs.getBoolean("push_enabled", true);
	}
	
	public static void setPushEnabled(boolean pushEnabled) {
		if (Swarm.appContext != null) {
			SharedPreferences.Editor ed = Swarm.appContext.getSharedPreferences("com.swarmconnect", Context.MODE_PRIVATE).edit();
			
			ed.putBoolean("push_enabled", pushEnabled);
			
			ed.commit();
		}
	}
	
    private static void showTrayNotification(Context ctx, String title, String desc) {
        String package_name = ctx.getPackageName();
        // Uses the app's @drawable/icon; getIdentifier returns 0 if it does not exist.
        int icon_id = ctx.getResources().getIdentifier("@drawable/icon", null, package_name);

        NotificationManager notification_manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(icon_id, title, System.currentTimeMillis());

        Intent activity_intent = new Intent(ctx, SwarmMainActivity.class);
        
        activity_intent.putExtra("screenType", -1000);

        // With request code 0 and flags 0, equal intents share one PendingIntent.
        PendingIntent pending_intent = PendingIntent.getActivity(ctx, 0, activity_intent, 0);

        notification.setLatestEventInfo(ctx.getApplicationContext(), title, desc, pending_intent);

        notification_manager.notify(SWARM_TRAY_NOTIFICATION_ID, notification);
    }
	
	/**
	 * Removes only the tray notification posted under SWARM_TRAY_NOTIFICATION_ID.
	 */
	public static void cancelTrayNotification(Context ctx) {
		NotificationManager notification_manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notification_manager.cancel(SWARM_TRAY_NOTIFICATION_ID);
	}
}
