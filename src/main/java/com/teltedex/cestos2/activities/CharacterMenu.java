/*
 * Character screen showing the signed-in user's avatar, showcase, level cake and coin total, with
 * buttons to ShowcaseMenu, CustomizeMenu and the inherited coin-options popup. Views are found
 * once in onCreate and refreshed from cm.user on each resume, but only when connected with a user
 * loaded. While ImageManager.loadedPercent is below 1, a progress dialog is fed by a LoadingHook
 * until loading completes or the user cancels.
 */
package com.teltedex.cestos2.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.ImageManager.LoadingHook;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.views.AvatarView;
import com.teltedex.cestos2.views.LevelCakeView;
import com.teltedex.cestos2.views.ShowcaseView;

import java.text.NumberFormat;

public class CharacterMenu extends CestosBaseActivity {
	
	private AvatarView avatar;
	private ShowcaseView showcase;
	private LevelCakeView levelCake;
	private TextView coinsText;
	/**
	 * Grouping separators make 12345 points show as "12,345" in the default locale.
	 */
	private NumberFormat nf;
	
	/**
	 * The open progress dialog, or null after it has been cancelled; the loading hook reads it
	 * from the UI thread.
	 */
	private ProgressDialog pDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.character);
		
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		
		coinsText = (TextView) findViewById(R.id.coins);
		
		avatar = (AvatarView) findViewById(R.id.avatar);
		showcase = (ShowcaseView) findViewById(R.id.showcase);
		
		levelCake = (LevelCakeView) findViewById(R.id.cake);
		
		((Button) findViewById(R.id.showcase_button)).setTypeface(typeface);
		((Button) findViewById(R.id.showcase_button)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				startActivity(new Intent(getApplicationContext(), ShowcaseMenu.class));
			}
		});
		
		((Button) findViewById(R.id.avatar_button)).setTypeface(typeface);
		((Button) findViewById(R.id.avatar_button)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				startActivity(new Intent(getApplicationContext(), CustomizeMenu.class));
			}
		});
		
		((Button) findViewById(R.id.get_coins)).setTypeface(typeface);
		((Button) findViewById(R.id.get_coins)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				showCoinsOptions();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshed on every resume so changes made in other menus show up here.
		if(cm.connected() && cm.user != null) {
			avatar.setCustomizations(cm.user.groupedCustomizations);
			showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);
			
			levelCake.setLevel(cm.user.level);
			
			coinsText.setText(nf.format(cm.user.points) + "");
			
			// Show download progress until all customization images are loaded
			if (ImageManager.loadedPercent < 1) {
					// Closes any dialog from an earlier resume so they do not stack.
					if (pDialog != null) pDialog.dismiss();
					pDialog = new ProgressDialog(this);
					pDialog.setCancelable(true);
			        pDialog.setMax(100);
			        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        pDialog.setIndeterminate(false);
			        pDialog.setProgress((int) (ImageManager.loadedPercent * 100));
			        // Cancelling clears pDialog. If loading is still below 1, the user is leaving
			        // early, so the screen finishes; a cancel triggered by the hook at 100% keeps
			        // the screen open.
			        pDialog.setOnCancelListener(new OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							pDialog = null;
							
							if (ImageManager.loadedPercent < 1) {
								finish();
							}
						}
			        });
			        pDialog.setTitle("Downloading...");
			        pDialog.setMessage("Thanks for waiting while the customizations finish downloading!  Feel free to use other menus while we finish up.");
			        pDialog.show();
			        
					// Replaces any earlier hook. Progress is scaled to 0–100, so 0.42 shows 42. A
					// value of exactly 1 cancels the dialog, which runs the cancel listener above.
					ImageManager.loadingHook = new LoadingHook() {
						public void loadUpdated (final float percent) {
							runOnUiThread(new Runnable () {
									public void run() {
										ProgressDialog dialog = pDialog;
										try {
											if(dialog != null) {
												if (percent == 1) pDialog.cancel();
												else pDialog.setProgress((int) (percent * 100));
											}
										} catch(Exception e) {}
									}
							});
						}
					};
			}
		}
	}
}
