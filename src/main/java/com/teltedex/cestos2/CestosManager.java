/*
 * Singleton that ties the Swarm social service, the game server connection and the currently shown
 * activity together. connect() creates a ConnectionManager, and onConnected adopts it, starts a
 * ping timer and tries auth(). auth() sends only once a Swarm login, a live connection, a matching
 * server version and an active screen all exist, so swarmLoggedIn, onConnected and the version
 * packet each retry it. Incoming packets go first to the active activity and reach handlePacket
 * only when it declines them. Losing the connection resets the auth and version flags, stops
 * pinging and reports the device details and stack trace over HTTP.
 */
package com.teltedex.cestos2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.teltedex.cestos2.activities.CestosBaseActivity;
import com.teltedex.cestos2.activities.ConnectingMenu;
import com.teltedex.cestos2.activities.FriendsMenu;
import com.teltedex.cestos2.activities.MailMenu;
import com.teltedex.cestos2.activities.MainMenu;
import com.teltedex.cestos2.activities.PlayMenu;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.AsyncHttp;
import com.teltedex.eggine.Eggine;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketAuth;
import com.teltedex.packets.PacketDisconnect;
import com.teltedex.packets.PacketOnlineStatus;
import com.teltedex.packets.PacketPing;
import com.teltedex.packets.PacketPlayerInfo;
import com.teltedex.packets.PacketPrivateGame;
import com.teltedex.packets.PacketPurchasableList;
import com.teltedex.packets.PacketStatus;
import com.teltedex.packets.PacketVersion;
import com.teltedex.packets.Packets;
import com.swarmconnect.NotificationMessage;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmAchievement;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmNotification;
import com.swarmconnect.SwarmUser;
import com.swarmconnect.delegates.SwarmNotificationDelegate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CestosManager implements NetworkHandler, SwarmNotificationDelegate {
	
	// Global instance of CestosManager
	private static CestosManager shared;
	
	// The Eggine to work from
	private static Eggine egg;
	
	/**
	 * Refreshed from the display metrics each time setCurrentActivity runs; it stays 1 until then,
	 * so dtp returns sizes unscaled before any activity registers.
	 */
	public static float SCREEN_DENSITY = 1f;
	
	// The current activity in use
	private CestosBaseActivity active;
	
	// An instance of the Cestos user
	public CestosUser user;
	/**
	 * While null, sendPacket returns false and connected() returns false; onConnectionLost sets it
	 * back to null.
	 */
	private ConnectionManager conn;
	
	public SwarmActiveUser swarmUser;
	
	/**
	 * Construct a new instance of CestosManager
	 */
	private CestosManager() {
		egg = Eggine.getShared();
	}
	
	/**
	 * Get the current instance of CestosManager
	 * @return Current instance of CestosManager
	 */
	public static CestosManager getShared() {
		if(shared == null)
			shared = new CestosManager();
		
		return shared;
	}
	
	/**
	 * Remove bad words and HTML tags
	 * @param in String to clean
	 * @return Cleaned string
	 */
	public static String cleanText(String in) {
		// With Conf.useFilter on, the listed words are matched case-insensitively and become
		// "****". Only opening forms of the listed formatting tags are then removed: "<b>"
		// matches, but "</b>" does not, because the pattern needs the tag name right after '<'.
		if(Conf.useFilter)
			in = in.replaceAll("(?i)(fuck|shit|bitch|cunt|nigger|faggot)", "****");
		
		in = in.replaceAll("<(?i)(b|i|u|tt|big|small|sup|sub|strike)>", "");
		
		return in;
	}
	
	/**
	 * Set the currently active activity
	 * @param newActive Newly active activity
	 */
	public void setCurrentActivity(CestosBaseActivity newActive) {
		this.active = newActive;
		
		// Reads the density from the new activity, e.g. 2.0 on a screen where dtp(10) then gives
		// 20.
		SCREEN_DENSITY = active.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * DTP - Density to pixel: Turn a DP measurement to a proper pixel size
	 * for use with the current device
	 * @param dtp Size in DP
	 * @return Size in pixels
	 */
	public static int dtp(float dtp) {
		// The cast truncates before scaling: dtp(10.7f) becomes dtp(10), so fractional dp are
		// lost.
		return dtp((int)dtp);
	}
	
	public static int dtp(int dtp) {
		// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel, e.g. 15 dp at
		// density 1.5 gives 22.5 + 0.5 = 23.
		return (int)(dtp * SCREEN_DENSITY + 0.5f);
	}
	
	public boolean hasNewMessages = false;
	
	public void swarmLoggedIn(final SwarmActiveUser user) {
		l("Swarm logged in");
		
		// The Swarm id is stored in Holder before authentication is attempted.
		Holder.lastUserId = user.userId;
		swarmUser = user;
		// If the server is not connected yet this does nothing, and onConnected retries it later.
		auth();
		
		Swarm.setNotificationDelegate(this);
	}
	
	public void swarmLoggedOut() {
		l("Swarm logged out!");
		this.disconnect("Swarm Logged Out");
	}
	
	/**
	 * Send a packet to the server
	 * @param packet Packet to send
	 * @return Whether the packet was sent
	 */
	public boolean sendPacket(Packet packet) {
		if(conn != null)
			return conn.sendPacket(packet.getPayload());
		else
			return false;
	}
	
	/**
	 * Authenticate user
	 */
	public void auth() {
		// Every condition must hold. startedAuth stops a second PacketAuth because auth() is
		// reached from several callbacks, and disconnect or connection loss clears it again.
		if(swarmUser == null || conn == null || !conn.connected || !versionCorrect || active == null || !active.currentlyActive || startedAuth)
			return;
		
		startedAuth = true;
		sendPacket(new PacketAuth(swarmUser.userId, swarmUser.username));
	}
	
	private boolean startedAuth = false;
	private boolean versionCorrect = false;
	
	public void toast(String text, boolean longToast) {
		if(active != null) {
			Toast t = Toast.makeText(active, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, 10, 10);
			t.show();
		}
	}

	/**
	 * Friend notifications refetch the friends list. Message notifications refresh the mail button
	 * and inbox and filter the message text inside the notification object. Online notifications
	 * refetch that user's status, and achievement notifications reload achievements. The return
	 * value is the inverse of Conf.useNotifications.
	 */
	public boolean gotNotification(SwarmNotification notif) {
        if(notif.type == SwarmNotification.NotificationType.FRIEND) {
        	getFriendsList(null);
        } else if(notif.type == SwarmNotification.NotificationType.MESSAGE) {
        	if(active != null)
        		active.setupMailButton();
        	if(active instanceof MailMenu)
        		((MailMenu) active).reload();
        	
        	NotificationMessage m = ((NotificationMessage) notif);
        	m.message.message = cleanText(m.message.message);
        } else if(notif.type == SwarmNotification.NotificationType.ONLINE) {
        	// The cached status is dropped first so that the following lookup is made afresh; only
        	// a shown FriendsMenu is reloaded when it answers.
        	UserCache.clearStatus(notif.data);
        	UserCache.getUserStatus(notif.data, new UserCache.GotStatusCB() {
				public void gotUserStatus(int status) {
		        	if(active instanceof FriendsMenu)
		        		((FriendsMenu) active).reload();
				}
        	});
        } else if(notif.type == SwarmNotification.NotificationType.ACHIEVEMENT) {
        	getAchievementsList();
        }
        
		return !Conf.useNotifications;
	}
	
	public void getAchievementsList() {
		SwarmAchievement.getAchievementsList(new SwarmAchievement.GotAchievementsListCB() {
			public void gotList(List<SwarmAchievement> achievements) {
				Achievements.loadAchievements(achievements);
			}
		});
	}
	
	/**
	 * Does nothing without a Swarm login. If the Cestos user is still null when the answer
	 * arrives, the lists are discarded and cb is never called. Achievements are rechecked only
	 * when a friends list came back.
	 */
	public void getFriendsList(final CestosBaseActivity.SuccessCallback cb) {
		if(swarmUser != null) {
			swarmUser.getFriends(new SwarmActiveUser.GotFriendsCB() {
				public void gotFriends(List<SwarmUser> friends, List<SwarmUser> incomingRequests) {
					if(user != null) {
						if(friends != null) {
							FriendListManager.friends = friends;
							Achievements.giveAchievements(user);
						}
						
						if(incomingRequests != null) {
							FriendListManager.incomingRequests = incomingRequests;
						}
						
						if(active instanceof FriendsMenu)
							((FriendsMenu) active).reload();
						
						if(cb != null)
							cb.done();
					}
				}
			});
		}
	}
	
	/**
	 * Display the message of the day
	 */
	public void getMotd() {
		// The HTTP answer arrives in a callback, so the toast is posted to the UI thread; an empty
		// or null answer shows nothing.
		AsyncHttp.getURL("http://game-studio.example//c2/motd", new AsyncHttp.AsyncListener() {
			public void gotURL(final String result) {
				if(active != null && result != null && result.length() > 0) {
					active.runOnUiThread(new Runnable() {
						public void run() {
							Toast t = Toast.makeText(active, "Message of the day: " + result, Toast.LENGTH_LONG);
							t.show();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Create the server connection
	 */
	public void connect() {
		l("cm.connect()");
		// A call while a connection object already exists does nothing, so the message of the day
		// is fetched once per new connection attempt.
		if(conn == null) {
			getMotd();
			
			try {
				l("cm.Connecting...");
				// Connects to port 8889 with a 10000 timeout, reporting to this manager. The
				// connection is adopted as conn only in onConnected.
				// The settings cestos.server.host and cestos.server.port point it at another server.
				conn = new ConnectionManager(System.getProperty("cestos.server.host", "game-studio.example"),
						Integer.getInteger("cestos.server.port", 8889), 10000, this);
			} catch (IOException e) {
				e.printStackTrace();
				// Only the connecting screen is told about the failure; other screens are left as
				// they are.
				if(active != null && active instanceof ConnectingMenu)
					active.onConnectionLost();
			}
		}
	}
	
	public boolean connected() {
		if(conn != null) {
			return conn.connected;
		} else {
			return false;
		}
	}
	
	/**
	 * Clearing startedAuth lets the next connection authenticate again. versionCorrect is reset
	 * only in onConnectionLost.
	 */
	public void disconnect(String reason) {
		if(conn != null) {
			startedAuth = false;
			conn.disconnect(reason);
		}
	}
	
	/**
	 * Handle a packet
	 * @param packet The packet to handle
	 * @return Whether the packet was handled or not
	 */
	public boolean handlePacket(Packet packet) {
		// The return value tells onPacketReceived whether to log the packet as unhandled.
		boolean result = false;
		
		if(packet instanceof PacketDisconnect) {
			PacketDisconnect pd = (PacketDisconnect) packet;
			conn.close(new Throwable("Got Disconnect Packet: " + pd.desc));
			result = true;
		} else if(packet instanceof PacketVersion) {
			PacketVersion pv = (PacketVersion) packet;
			
			// The versions must match exactly. On a mismatch versionCorrect stays false, so auth()
			// never sends, and a dialog offers the store page or ends the process.
			if(pv.version == Conf.CESTOS_VERSION) {
				l("Version is correct!");
				versionCorrect = true;
				auth();
			} else {
				l("Version Incorrect!");
				active.runOnUiThread(new Runnable(){
					public void run() {
						try {
						// Any exception while building or showing the dialog is swallowed.
						AlertDialog alert = new AlertDialog.Builder(active)
							.setTitle("Incorrect Version")
							.setMessage("We've made improvements to Cestos 2! Please visit the market and update Cestos 2 to continue playing.")
							.setPositiveButton("View in Market", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {   
									Uri marketUri = Uri.parse("market://details?id=com.teltedex.cestos2");

									Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

									active.startActivity(marketIntent);
								}
							}).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							}).create();

							alert.show();
						} catch (Exception e) {}
					}
				});
			}
			
			result = true;
		} else if(packet instanceof PacketStatus) {
			PacketStatus ps = (PacketStatus) packet;
			Holder.gameCounts = ps.gameCounts;
			result = true;
		} else if(packet instanceof PacketPlayerInfo) {
			PacketPlayerInfo p = (PacketPlayerInfo) packet;
			
			CestosUser cu = new CestosUser(p.playerData);
			UserCache.gotUser(cu);
			
			// Every player is cached, but only the one whose swarm_id equals the logged-in Swarm
			// user's id becomes this.user; ids of 0 or below never match.
			if(cu.swarm_id > 0 && this.swarmUser != null && cu.swarm_id == swarmUser.userId) {
				l("Got our user... has: " + cu.points + " points");
				this.user = cu;
				if(this.active != null && this.active instanceof ConnectingMenu)
					((ConnectingMenu) this.active).loggedIn();
			}
			
			result = true;
		} else if(packet instanceof PacketPurchasableList) {
			PacketPurchasableList p = (PacketPurchasableList) packet;
			
			Conf.loadCustomizations(p.customizations);
			Conf.collectables = p.collectables;
			
			// Holds customization image names first and collectable names after them. With 3
			// customizations and 2 collectables, indices 0 to 2 and 3 to 4 are used.
			final String[] filenames = new String[p.customizations.length + p.collectables.length];
			
			int i;
			for(i = 0; i < p.customizations.length; i++) {
				filenames[i] = p.customizations[i].imageName;
			}
			
			for(i = 0; i < p.collectables.length; i++) {
				filenames[p.customizations.length + i] = p.collectables[i].imageName;
			}
			
			active.runOnUiThread(new Runnable() {
				public void run() {
					ImageManager.preloadImages(filenames);
				}
			});
			
			return true;
		} else if(packet instanceof PacketPrivateGame) {
			final PacketPrivateGame p = (PacketPrivateGame) packet;
			
			// Only an incoming invite is handled here. Any other action is left unhandled for this
			// manager.
			if(p.action == PacketPrivateGame.INVITE) {
				
				UserCache.getUser(p.userId, new UserCache.GotUserCB() {
					public void gotUser(final CestosUser cu) {
						active.runOnUiThread(new Runnable() {
							public void run() {
						      new AlertDialog.Builder(active)
						         .setTitle("Head-to-Head Game Invite")
						         .setMessage(cu.username + " wants to play a game of " + Minigames.gameTitles[p.mapId] + "!")
						         .setPositiveButton("Play", new DialogInterface.OnClickListener() {
						             public void onClick(DialogInterface dialog, int which) {
							        	   Intent i = new Intent(active.getApplicationContext(), PlayMenu.class);
							        	   i.putExtra("privateGameId", p.gameId);
							        	   i.putExtra("privateMapId", p.mapId);
							        	   active.startActivity(i);
							        	   // The main menu stays open underneath, but any other
							        	   // screen is finished once the game is launched.
							        	   if(!(active instanceof MainMenu))
							        		   active.finish();
						             }
						         })
						         .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
						             public void onClick(DialogInterface dialog, int which) {
						            	 // A decline echoes the sender and game id, with map 0 and
						            	 // the DECLINE action.
						            	 sendPacket(new PacketPrivateGame(p.userId, p.gameId, 0, PacketPrivateGame.DECLINE));
						             }
						         })
						         .setCancelable(false)
						         .create().show();
							}
						});
					}
				});
				
				result = true;
			}
		} else if(packet instanceof PacketOnlineStatus) {
			PacketOnlineStatus p = (PacketOnlineStatus) packet;
			UserCache.gotUserStatus(p.userId, p.online);
			result = true;
		} else if(packet instanceof PacketPing) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Called by ConnectionManager once the socket is up. Authentication is attempted only when an
	 * activity is registered.
	 */
	public void onConnected(ConnectionManager conn) {
		this.conn = conn;
		l("onConnected()");
		startPinging();
		if(active != null) {
			active.onConnected();
			auth();
		}
	}

	public void onConnectionLost(ConnectionManager conn, Throwable reason) {
		// Reports from a ConnectionManager other than the current one are ignored.
		if(conn == this.conn) {
			reason.printStackTrace();
			startedAuth = false;
			versionCorrect = false;
			this.conn = null;
			stopPinging();
			if(active != null)
				active.onConnectionLost();
			
			// The report carries the package name, version name, device model, Android release and
			// full stack trace. Each is URL-encoded and sent as a GET whose answer is not read.
			PackageManager pm = active.getPackageManager();;
			
			try {
			    PackageInfo pi = pm.getPackageInfo(active.getPackageName(), 0);
			    
				// The one-argument URLEncoder.encode uses the platform default charset.
				String pack = URLEncoder.encode(pi.packageName);
				String version = URLEncoder.encode(pi.versionName);
				String model = URLEncoder.encode(Build.MODEL);
				String androidVersion = URLEncoder.encode(Build.VERSION.RELEASE);
				Writer trace = new StringWriter();
				PrintWriter printWriter = new PrintWriter(trace);
				reason.printStackTrace(printWriter);
				String escaped = URLEncoder.encode(trace.toString());
				
				AsyncHttp.getURL("http://game-studio.example//c2/disconnects.php?package_name=" + pack +
						"&package_version=" + version +
						"&phone_model=" + model +
						"&android_version=" + androidVersion +
						"&stacktrace=" + escaped);
			} catch (PackageManager.NameNotFoundException e) {}
		}
	}

	public void onPacketReceived(int type, byte[] msg) throws IOException {
		boolean handled = false;
		// Packet.build can yield null, and that case is logged separately below.
		Packet packet = Packet.build(msg, type);
		// Ping traffic (types 7 and 3) is not logged
		if(type != 7 && type != 3)
			l("Got packet: " + Packets.reverseNames[type] + ", active handler: " + active);
		
		// The active screen gets the first chance, and the manager handles the packet only if the
		// screen returns false.
		if(active != null)
			handled = active.handlePacket(packet);
		
		if(!handled)
			handled = this.handlePacket(packet);
		
		if(!handled) {
			if(packet == null)
				l("Unhandled NULL Packet, type: " + type);
			else
				l("Unhandled Packet: " + packet.getClass().getName());
		}
	}
	
	/**
	 * Runs on the Timer thread and stops the whole timer after a failed send or once the
	 * connection is down.
	 */
	private class PingTask extends TimerTask {
		public void run() {
			if(!connected() || !sendPacket(new PacketPing())) {
				stopPinging();
			}
		}
	};
	private PingTask pingTask;
	private Timer pingTimer;
	
	private synchronized void startPinging() {
		// Stopping first means a reconnect never leaves two ping timers running.
		stopPinging();
		
		pingTask = new PingTask();
		pingTimer = new Timer();
		try {
			// The first ping goes out after 4000 ms, then one every 3500 ms.
			pingTimer.schedule(pingTask, 4000, 3500);
		} catch(Exception e){}
	}
	
	/**
	 * Both methods synchronize on the manager, so the timer thread's stop and a reconnect's start
	 * cannot interleave.
	 */
	private synchronized void stopPinging() {
		if(pingTask != null) {
			pingTask.cancel();
			pingTask = null;
		}
		
		if(pingTimer != null) {
			pingTimer.cancel();
			// purge discards the cancelled task from the timer's queue.
			pingTimer.purge();
			pingTimer = null;
		}
	}
	
	/**
	 * Logs through the activity held by Eggine rather than through active; the cast requires it to
	 * be a CestosBaseActivity.
	 */
	public void l(String msg) {
		((CestosBaseActivity) egg.activity).l(msg);
	}
}
