/*
 * Base activity for the game's menu screens: it registers itself with the shared CestosManager,
 * holds the wake lock while resumed, and sends the user to ConnectingMenu when Swarm is not
 * connected. currentlyActive is true from onCreate/onResume until onPause, and asynchronous
 * callbacks from UserCache and ImageManager check it on the UI thread before showing anything.
 * onResume looks up the header, active_header and mail views, so subclasses set their content view
 * in onCreate after calling super. The class also builds the shared popups (player, message,
 * head-to-head invite, purchase, coin options) from Dialog layouts. Those popups route their
 * actions through FriendListManager, SwarmMessage, PlayMenu and Tapjoy.
 */
package com.teltedex.cestos2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.UserCache;
import com.teltedex.cestos2.UserCache.GotStatusCB;
import com.teltedex.cestos2.UserCache.GotUserCB;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Purchasable;
import com.teltedex.cestos2.views.AvatarView;
import com.teltedex.eggine.EggineActivity;
import com.teltedex.eggine.utils.Analytics;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketOnlineStatus;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmMessage;
import com.swarmconnect.SwarmMessageThread.SentMessageCB;
import com.tapjoy.TapjoyConnect;

import java.text.NumberFormat;

public class CestosBaseActivity extends EggineActivity {

	/**
	 * Log tag used by l() for every debug message from these activities.
	 */
	public static final String TAG = "Cestos2";
	
	/**
	 * Fetched once when the class loads, so every subclass instance works against the same manager
	 * and its user data.
	 */
	public static final CestosManager cm = CestosManager.getShared();
	
	/**
	 * Static and reloaded in each onCreate; all dialogs from every activity use it for their
	 * buttons and titles.
	 */
	protected static Typeface typeface = null;
	
	/**
	 * Async callbacks test this on the UI thread so that no dialog is shown on an activity that
	 * has already been paused.
	 */
	public boolean currentlyActive = false;
	
	/**
	 * Assigned in each onResume; stays null when the current layout has no mail view, and
	 * setupMailButton then does nothing.
	 */
	protected ImageButton mailButton = null;
	
	/**
	 * Only read in this class; when true, onAppClosed leaves the connection open.
	 */
	protected boolean delayDisconnect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered again in onResume, because another activity may have become the current one
		// in between.
		cm.setCurrentActivity(this);
		
		currentlyActive = true;
		
		typeface = Holder.loadTypeface(getApplicationContext());
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		currentlyActive = true;
		
		Conf.loadSettings();
		

		// Width and height are taken as the long and short sides so the ratio does not depend on
		// orientation. For example, 800x480 gives 1.67, which is not widescreen and gets padding,
		// while 854x480 gives 1.78, which is widescreen.
		Display d = getWindowManager().getDefaultDisplay();
		float width = Math.max(d.getWidth(), d.getHeight());
		float height = Math.min(d.getWidth(), d.getHeight());
		
		boolean widescreen = false;
		if(width / height > 1.7f) widescreen = true;
		
		// Narrower screens get side padding on the header
		if(!widescreen)
		{
			LinearLayout header = (LinearLayout) findViewById(R.id.header);
			if(header!=null) header.setPadding(CestosManager.dtp(44), 0, CestosManager.dtp(44), 0);
		}
		
		ImageButton activeHeader = (ImageButton) findViewById(R.id.active_header);
		// Marks the header button of the screen being shown with a semi-transparent light blue
		// (alpha 0x88).
		if(activeHeader!=null) activeHeader.setBackgroundColor(0x889ED8FC);
		
		mailButton = (ImageButton) findViewById(R.id.mail);
		
		setupMailButton();
		
		
		cm.setCurrentActivity(this);
		// The wake lock is held only while resumed; onPause releases it.
		egg.setWakeLock(true);
		
		// ConnectingMenu is excluded because otherwise it would keep launching itself while the
		// connection is down.
		if(!(this instanceof ConnectingMenu)) {
			try {
				Swarm.setActive(this);
				// Nothing is done when connected; a false result, or any exception from
				// Swarm.setActive or connected(), leads to the connecting screen.
				if(cm.connected()) {
					
				} else {
					startConnectingMenu();
				}
			} catch(Exception e) {
				startConnectingMenu();
			}
		}
		
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread. The icon depends on whether
	 * numNewMessages is above zero, and the background is highlighted only when this activity is
	 * MailMenu. A click opens MailMenu and finishes this screen, so Back from MailMenu does not
	 * return here.
	 */
	public void setupMailButton () {
		runOnUiThread(new Runnable () {
			public void run () {
				if(mailButton != null) {
					
					if(cm.swarmUser != null && cm.swarmUser.numNewMessages > 0) {
						mailButton.setImageResource(R.drawable.mail);
						
						if (CestosBaseActivity.this instanceof MailMenu) {
							mailButton.setBackgroundColor(0x889ED8FC);
						}
						else {
							mailButton.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else {
						mailButton.setImageResource(R.drawable.mail_none);
						
						if (CestosBaseActivity.this instanceof MailMenu) {
							mailButton.setBackgroundColor(0x889ED8FC);
						}
						else {
							mailButton.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					
					mailButton.setOnClickListener(new OnClickListener() {
						public void onClick (View v) {
							startActivity(new Intent(getApplicationContext(), MailMenu.class));
							finish();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		// Reverses onResume: Swarm is told the activity is inactive, async callbacks stop showing
		// dialogs, and the wake lock is released before super.onPause.
		Swarm.setInactive(this);
		currentlyActive = false;
		egg.setWakeLock(false);
		super.onPause();
	}
	
	/**
	 * Passed through to FriendListManager with each friend/ignore change; playerPopup uses it to
	 * refresh its buttons.
	 */
	public static abstract class SuccessCallback {
		public abstract void done();
	}
	
	/**
	 * This and the next three methods pass this activity as the context for FriendListManager.
	 */
	public void addFriend(final int swarmId, final String name, final SuccessCallback cb)
	{
		FriendListManager.addFriend(this, swarmId, name, cb);
	}
	
	public void removeFriend(final int swarmId, final String name, final SuccessCallback cb)
	{
		FriendListManager.removeFriend(this, swarmId, name, cb);
	}
	
	public void addIgnore(final int swarmId, final String name, final SuccessCallback cb)
	{
		FriendListManager.addIgnore(this, swarmId, name, cb);
	}
	
	public void removeIgnore(final int swarmId, final String name, final SuccessCallback cb)
	{
		FriendListManager.removeIgnore(this, swarmId, name, cb);
	}

	
	/**
	 * The invite toast is shown before PlayMenu opens. The extras carry the invited user's id, the
	 * inviter's own swarm_id as the game id, and the chosen map index. This screen is then
	 * finished.
	 */
	private void privateGameInvite(int swarm_id, int mapId)
	{
		Toast.makeText(CestosBaseActivity.this, "Invite Sent!", Toast.LENGTH_SHORT).show();
		Intent i = new Intent(getApplicationContext(), PlayMenu.class);
		i.putExtra("privateInviteId", swarm_id);
		i.putExtra("privateGameId", cm.user.swarm_id);
		i.putExtra("privateMapId", mapId);
		startActivity(i);
		CestosBaseActivity.this.finish();
	}
	
	/**
	 * The user's status is fetched asynchronously and handled on the UI thread; if the activity
	 * was paused in the meantime, it is dropped. Only AVAILABLE users get the game-choice dialog,
	 * and anyone else gets a toast.
	 */
	public void privateGamePopup(final int swarm_id, final String username ) {
		
		UserCache.getUserStatus(swarm_id, new GotStatusCB ()
		{

			@Override
			public void gotUserStatus(final int status) 
			{
				runOnUiThread(new Runnable () {
					public void run () {
						if(!currentlyActive) return;
						// Only available users can be invited
						if(status == PacketOnlineStatus.AVAILABLE) {
							final Dialog dialog = new Dialog(CestosBaseActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.private_game_popup);
							
							((TextView) dialog.findViewById(R.id.invite)).setText("Head-to-Head Invite: " + username);
							
							Resources r = CestosBaseActivity.this.getResources();
							// One row per entry in Minigames.gameIcons, with views found by name
							// through getIdentifier. For example, i = 2 resolves "map2",
							// "map2_icon" and "map2_name", so the layout needs one such id set per
							// game. Both the row and its icon invite with the same map index.
							for(int i = 0; i < Minigames.gameIcons.length; i++) {
								// A final per-iteration copy, so each listener captures its own
								// index rather than the loop variable.
								final int mapId = i;
								((LinearLayout) dialog.findViewById(r.getIdentifier("com.teltedex.cestos2:id/map" + i, null, null))).setOnClickListener(new OnClickListener () {
									public void onClick (View v) {
										privateGameInvite(swarm_id, mapId);
										dialog.dismiss();
									}
								});
								((ImageButton) dialog.findViewById(r.getIdentifier("com.teltedex.cestos2:id/map" + i + "_icon", null, null))).setOnClickListener(new OnClickListener () {
									public void onClick (View v) {
										privateGameInvite(swarm_id, mapId);
										dialog.dismiss();
									}
								});
								
								((ImageButton) dialog.findViewById(r.getIdentifier("com.teltedex.cestos2:id/map" + i + "_icon", null, null))).setImageResource(Minigames.gameIcons[i]);
								((TextView) dialog.findViewById(r.getIdentifier("com.teltedex.cestos2:id/map" + i + "_name", null, null))).setText(Minigames.games[i].getSimpleName());
							}
							
							dialog.show();
						}
						else
						{
							Toast.makeText(CestosBaseActivity.this.getApplicationContext(), "User unavailable", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		
	}
	
	/**
	 * Builds a message dialog addressed to name; Cancel simply dismisses it.
	 */
	public void sendMessagePopup (final int swarmId, final String name) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_popup);
		
		((Button) dialog.findViewById(R.id.send)).setTypeface(typeface);
		((TextView) dialog.findViewById(R.id.to)).setText("To: " + name);
		
		((Button) dialog.findViewById(R.id.send)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				// The send is asynchronous and the dialog is dismissed right after the call
				// returns. The achievement and the "Message Sent!" toast come only from the
				// success callback.
				SwarmMessage.sendMessage(swarmId, ((EditText)dialog.findViewById(R.id.message)).getText().toString(), new SentMessageCB() {
					
					@Override
					public void sendFailed() {
						
					}
					
					@Override
					public void sentMessage(boolean newThread, int threadId) {
						
						Achievements.giveAchievement(Achievements.MESSAGE);
						
						Toast t = Toast.makeText(CestosBaseActivity.this, "Message Sent!", Toast.LENGTH_SHORT);
						t.show();
					}
				});
				dialog.dismiss();
			}
		});
		
		((Button) dialog.findViewById(R.id.cancel)).setTypeface(typeface);
		
		((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Opens a profile popup for a user. For your own id, every social button is hidden. For anyone
	 * else, it wires message, private game, friend and ignore buttons. The dialog is shown only
	 * after the user's data arrives.
	 */
	public void playerPopup (final int swarmId, final String name) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.player_popup);
		
		((TextView) dialog.findViewById(R.id.username)).setText("  " + name + "  ");
		((TextView) dialog.findViewById(R.id.username)).setTypeface(typeface);
		
		if(swarmId == cm.swarmUser.userId) {
			((ImageButton) dialog.findViewById(R.id.user_message)).setVisibility(View.GONE);
			((ImageButton) dialog.findViewById(R.id.private_game)).setVisibility(View.GONE);
			((ImageButton) dialog.findViewById(R.id.user_friend)).setVisibility(View.GONE);
			((ImageButton) dialog.findViewById(R.id.user_ignore)).setVisibility(View.GONE);
		}
		else
		{
			((ImageButton) dialog.findViewById(R.id.user_message)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					sendMessagePopup(swarmId, name);
				}
			});
			
			((ImageButton) dialog.findViewById(R.id.private_game)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					privateGamePopup(swarmId, name);
				}
			});
			
			// Keeps exactly one button of each pair visible (friend/unfriend, ignore/unignore)
			// based on FriendListManager's current state. It runs once now and again as the
			// callback after each change. Exceptions are printed and not rethrown.
			final SuccessCallback fixButtons = new SuccessCallback() {
				public void done()
				{
					try {
						if(FriendListManager.hasFriend(swarmId)) {
							((ImageButton) dialog.findViewById(R.id.user_friend)).setVisibility(View.GONE);
							((ImageButton) dialog.findViewById(R.id.user_unfriend)).setVisibility(View.VISIBLE);
						} else {
							((ImageButton) dialog.findViewById(R.id.user_friend)).setVisibility(View.VISIBLE);
							((ImageButton) dialog.findViewById(R.id.user_unfriend)).setVisibility(View.GONE);
						}
						
						if(FriendListManager.isIgnored(swarmId)) {
							((ImageButton) dialog.findViewById(R.id.user_ignore)).setVisibility(View.GONE);
							((ImageButton) dialog.findViewById(R.id.user_unignore)).setVisibility(View.VISIBLE);
						} else {
							((ImageButton) dialog.findViewById(R.id.user_ignore)).setVisibility(View.VISIBLE);
							((ImageButton) dialog.findViewById(R.id.user_unignore)).setVisibility(View.GONE);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			fixButtons.done();
			
			((ImageButton) dialog.findViewById(R.id.user_friend)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					addFriend(swarmId, name, fixButtons);
				}
			});
			
			((ImageButton) dialog.findViewById(R.id.user_unfriend)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					removeFriend(swarmId, name, fixButtons);
				}
			});
			
			((ImageButton) dialog.findViewById(R.id.user_ignore)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					addIgnore(swarmId, name, fixButtons);
				}
			});
			
			((ImageButton) dialog.findViewById(R.id.user_unignore)).setOnClickListener(new OnClickListener () {
				public void onClick (View v) {
					removeIgnore(swarmId, name, fixButtons);
				}
			});
			
		}

		
		// The avatar's customizations are set before show(), and nothing is shown if the activity
		// is no longer active when the user arrives.
		UserCache.getUser(swarmId, new GotUserCB () {
			
			@Override
			public void gotUser(final CestosUser cu) {
				runOnUiThread(new Runnable () {
					public void run () {
						
						
						if(currentlyActive) {
							((AvatarView) dialog.findViewById(R.id.avatar)).setCustomizations(cu.groupedCustomizations);
							dialog.show();
						}
					}
				});

			}
		});
	}
	
	/**
	 * Generic placeholder alert for features that are not available yet.
	 */
	public void notInBeta () {
		new AlertDialog.Builder(this).setTitle("Coming Soon!").setMessage("This feature isn't quite ready yet....").setNegativeButton("OK", null).show();
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onConnected() {
		
	}
	
	public void onConnectionLost () {

		l("BaseActivity, connectionLost() " + this);
		if(currentlyActive) {
			l("currentlyActive, starting Connecting()");
			
		}
	}
	
	/**
	 * Analytics stop first. cm.disconnect is skipped when delayDisconnect is set, and any
	 * exception it throws is swallowed so the shutdown path does not crash.
	 */
	@Override
	public void onAppClosed () {
		Analytics.stop();
		l ("Application has been dead for 1 second, exiting()");
		try {
			if(!delayDisconnect) {
				l ("Disconnecting!");
				cm.disconnect("App Closed");
			}
		} catch(Exception e) {}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ConnectingMenu in the task;
	 * finish() also removes this screen.
	 */
	private void startConnectingMenu() {
		Intent connect = new Intent(getApplicationContext(), ConnectingMenu.class);
		connect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(connect);
		finish();
	}
	
	/**
	 * Safe to call from a background thread because the toast is posted to the UI thread.
	 */
	public void toast(final String s) {
		runOnUiThread(new Runnable() {
			public void run () {
				Toast.makeText(CestosBaseActivity.this, s, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same layout and flow as ShowcaseMenu's promptForUpgrade, but for one collectable or
	 * customization at c.price; bought makes the purchase and redraws the screen. Returns the
	 * popup shown.
	 */
	protected Dialog promptForPurchase(final Purchasable c, final NumberFormat nf, final Runnable bought)
	{
		// Setup the dialog window
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.purchase_popup);
		final Button yes = (Button)dialog.findViewById(R.id.yes);
		final Button no = (Button)dialog.findViewById(R.id.no);
		final TextView message = (TextView)dialog.findViewById(R.id.message);
		yes.setTypeface(typeface);
		no.setTypeface(typeface);
		final ImageView icon = (ImageView)dialog.findViewById(R.id.icon);
		dialog.setTitle("Purchase?");
		((TextView)dialog.findViewById(R.id.price)).setText(""+c.price);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				// Nothing to do on cancel
			}
		});

		// The icon loads asynchronously and is set on the UI thread, so the dialog can appear
		// before its image.
		ImageManager.getImage(c.imageName, new ImageManager.GotImageCB()
		{
			public void gotImage(final Bitmap image)
			{
				CestosBaseActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						icon.setImageBitmap(image);
					}
				});
			}
		});

		// With enough coins, Yes runs bought, then checks item achievements, then closes the
		// dialog.
		if(cm.user.points >= c.price)
		{
			message.setVisibility(View.GONE);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					bought.run();
					
					// Check for any achievements related to items
					Achievements.giveAchievements(cm.user);
					
					dialog.cancel();
				}
			});
		}
		else
		{
			// With grouping, price 1500 and 200 coins format as "1,500" and "200". The coin icon
			// and price are hidden, and Yes opens coin options while leaving this dialog open.
			message.setText("Sorry, this item is " + nf.format(c.price) + " coins, but you only have " + nf.format(cm.user.points) + " coins...");
			message.setVisibility(View.VISIBLE);
			((ImageView)dialog.findViewById(R.id.coin)).setVisibility(View.GONE);
			((TextView)dialog.findViewById(R.id.price)).setVisibility(View.GONE);
			yes.setText("Get Coins!");
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showCoinsOptions();
				}
			});
			no.setText("OK");
		}
		// No closes the dialog in both branches; the cancel listener does nothing.
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		

		// Show the window
		dialog.show();
		return dialog;
	}

	/**
	 * A chooser between PayPal and Tapjoy offers. Either choice closes it, and this activity keeps
	 * running underneath.
	 */
	protected void showCoinsOptions () {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.coins_options_popup);
		
		((TextView) dialog.findViewById(R.id.title)).setTypeface(typeface);
		
		((LinearLayout) dialog.findViewById(R.id.paypal)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				startActivity(new Intent(getApplicationContext(), PaypalMenu.class));
				dialog.dismiss();
			}
		});
		
		((LinearLayout) dialog.findViewById(R.id.tapjoy)).setOnClickListener(new OnClickListener () {
			public void onClick (View v) {
				showTapjoy();
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	protected void showTapjoy () {
		// Tapjoy is given the user's swarm_id as a decimal string before the offer wall opens.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(cm.user.swarm_id + "");
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
	
	/**
	 * Returns false by default; subclasses override it to react to packets.
	 */
	public boolean handlePacket (Packet packet) {
		return false;
	}
	
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// The Menu key opens SettingsMenu except on in-game, pregame, scoreboard, connecting and
		// PayPal screens. The event is always passed on to super.
		if(keyCode == KeyEvent.KEYCODE_MENU && !(this instanceof MultiplayerGameMenu || this instanceof PregameMenu || this instanceof ScoreboardMenu || this instanceof ConnectingMenu || this instanceof PaypalMenu)) {
			startActivity(new Intent(getApplicationContext(), SettingsMenu.class));
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	
    }
    
    /**
     * Writes s at debug level under TAG.
     */
    public static void l (String s) {
    	Log.d(TAG, s);
    }
}
