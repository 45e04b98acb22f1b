/*
 * Screen that moves a user's stored data from an old id to the current one and then makes the app
 * exit. On resume it reads the old id from preferences and, if present, sends it with the current
 * user's swarm id to a transfer endpoint. When the response arrives it deletes both old preference
 * keys and shows a dialog whose button ends the process. With no old id, or whenever the screen
 * pauses, the process exits at once, and the back key is swallowed so the screen can't be left.
 */
package com.teltedex.cestos2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.AsyncHttp;
import com.teltedex.eggine.Eggine;

public class TransferMenu extends CestosBaseActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer);
	}
	
	public void onResume() {
		super.onResume();
		// Grab ofid
		String oldOfId = Eggine.getShared().mPrefs.getString("ofUserId", null);
		if (oldOfId != null && oldOfId.length() > 0) {
			AsyncHttp.getURL("http://studio-host.example//c2/transfer.php?ofid=" + oldOfId + "&newid=" + cm.user.swarm_id, new AsyncHttp.AsyncListener() {
				public void gotURL(String result) {
					// Transfer done - get rid of old ofids
					l("Removing old OF IDs");
					SharedPreferences.Editor edit = Eggine.getShared().mPrefs.edit();
					edit.remove("ofUsername");
					edit.remove("ofUserId");
					edit.commit();
					
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(TransferMenu.this)
								.setTitle("All Set!")
								.setMessage("We're finished transferring your data over!  Re-start Cestos2 you'll be ready to go!")
								.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										System.exit(0);
									}
								}).show();
						}
					});
				}
			});
		} else {
			System.exit(0);
		}
	}
	
	public void onPause() {
		super.onPause();
		System.exit(0);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
