/*
 * Keeps one static Facebook session for the whole app and persists its access token and expiry in
 * the private facebook-session preferences. initialize creates the session once and restores any
 * saved token. login then either reports success at once for a valid session or starts
 * authorization with email always among the permissions. While the app id equals the placeholder
 * constant, getSession hides the session, save and restore do nothing, and login is refused
 * outside SwarmMainActivity. authorizeCallback forwards activity results to the session so
 * authorization can complete.
 */
package com.swarmconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.Facebook;

public class SwarmFacebook {
	static Facebook session;

	private static String appId = "";
	private static boolean singleSignOn = false;

	/* Handle initialization */
	public static void initialize(Context context, String appId) {
		// Once a session exists, later calls do nothing, so the first accepted app id stays in
		// effect.
		if (appId == null ||
			context == null ||
			SwarmFacebook.session != null ||
			appId.equals(SwarmFacebook.appId))
			return;

		SwarmFacebook.appId = appId;

		SwarmFacebook.session = new Facebook(SwarmFacebook.appId);

		restore(context);
	}

	private static boolean isDefaultAppId() {
		return "YOUR_DEFAULT_FACEBOOK_APP_ID".equals(appId);
	}

	public static boolean isValid() {
		return session != null && session.isSessionValid();
	}

	public static void enableSingleSignOn() {
		singleSignOn = true;
	}
	
	public static Facebook getSession() {
		return (isDefaultAppId()) ? null : session;
	}
	
	public static abstract class FacebookLoginCB {
		public abstract void loginError(String error);
		public abstract void loginSuccess(Facebook user);
	}
	
	public static void log(String message) {
		Log.i(Conf.TAG, "Facebook: " + message);
	}
	
	public static void login(Activity activity, FacebookLoginCB cb) {
		login(activity, null, cb);
	}
	
	public static void login(Activity activity, String[] permissions, FacebookLoginCB cb) {
		log("call to login... " + isDefaultAppId() + " && " + !(activity instanceof SwarmMainActivity));
		
		if (isDefaultAppId() && !(activity instanceof SwarmMainActivity) ) {
			if (cb != null)
				cb.loginError("Invalid Application Context");
			return;
		}
		
		if (session == null || cb == null) {
			if (cb != null)
				cb.loginError("Missing parameters");
			return;
		}
		
		if (!session.isSessionValid()) {
			// Need at least email as a permission
			if (permissions == null)
				permissions = new String[] { "email" };
			
			boolean hasEmail = false;
			
			for (String perm : permissions) {
				if (perm.equals("email")) {
					hasEmail = true;
					break;
				}
			}
			
			// Example: {"a"} contains no email entry, so it is copied into a longer array and
			// email is appended, giving {"a", "email"}.
			if (!hasEmail) {
				String[] newPerms = new String[permissions.length + 1];
				
				System.arraycopy(permissions, 0, newPerms, 0, permissions.length);
				newPerms[permissions.length] = "email";
				
				permissions = newPerms;
			}
			
			FacebookAuthListener listener = new FacebookAuthListener(activity, cb);
			
			if (singleSignOn) {
				session.authorize(activity, permissions, listener);
			} else {
				// The -1 request code makes the SDK skip single sign-on and use its dialog
				// instead.
				session.authorize(activity, permissions, -1, listener);
			}
		} else {
			cb.loginSuccess(session);
		}
	}

	public static boolean save(Context context)	{
		if (session == null || isDefaultAppId())
			return false;

		SharedPreferences.Editor editor =
			context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();

		editor.putString("access_token", session.getAccessToken());
		editor.putLong("expires_in", session.getAccessExpires());

		// Returns false when the preferences write fails.
		return editor.commit();
	}

	public static boolean restore(Context context) {
		if (session == null || isDefaultAppId()) {
			return false;
		}

		SharedPreferences preferences =
			context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);

		// A missing token restores as null and a missing expiry as 0.
		session.setAccessToken(preferences.getString("access_token", null));
		session.setAccessExpires(preferences.getLong("expires_in", 0));

		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor =
			context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();

		// Only the stored credentials are cleared; the in-memory session keeps its token.
		editor.clear();
		editor.commit();
	}

	/* Handle onAuthorize() and onActivityResult() callbacks */
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (session != null) {
			session.authorizeCallback(requestCode, resultCode, data);
		}
	}
}
