/*
 * Keeps a socket open to the notification host so the server can prompt an immediate poll. connect
 * opens it on a new thread and starts a timer that sends a ping packet and polls on each tick; an
 * IOException there falls back to the active method via failover. As the connection's handler this
 * class gets its callbacks: onConnected widens the read timeout and polls, a lost current
 * connection is cleared and reconnected when a reason is given, and received packets answer auth
 * requests or trigger polls.
 */
package com.swarmconnect;

import android.util.Log;

import com.swarmconnect.network.ConnectionManager;
import com.swarmconnect.network.NetworkHandler;
import com.swarmconnect.packets.Packet;
import com.swarmconnect.packets.PacketAuth;
import com.swarmconnect.packets.PacketNotification;
import com.swarmconnect.packets.PacketPing;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PassiveNotificationManager implements NotificationManagerMethod, NetworkHandler {
	private final static int CHECK_ALIVE_TIMER = 290000;
	private final static int CONN_TIMEOUT = 15 * 60000;
	private final static int CONNECT_TIMEOUT = 8000;
	
	private static ConnectionManager conn;
	private static Timer timer;
	private static PassiveNotificationManager shared;
	private static final byte[] pingPayload = new PacketPing().getPayload();
	
	public static PassiveNotificationManager getShared() {
		if (shared == null) {
			shared = new PassiveNotificationManager();
		}
		
		return shared;
	}
	
	public void start() {
		Log.i(Conf.TAG, "Starting passive method");
		connect();
	}
	
	public void connect() {	
		Log.i(Conf.TAG, "Connect()");
		if (conn == null) {
			new Thread() {
				public void run() {
					if (conn == null) {
						// Attempt to connect
						try {
							ConnectionManager c = new ConnectionManager(Conf.NOTIFICATION_HOST, Conf.NOTIFICATION_PORT, getShared());
							conn = c;
							c.initialize(CONNECT_TIMEOUT);
							
							// Start the check timer
							if (timer == null) {
								// The first tick comes after half the interval, 145 seconds, then
								// every 290 seconds; the timer is made only once until stop clears
								// it.
								timer = new Timer();
								// Wait CHECK_ALIVE_TIMER / 2 before the first check
								timer.schedule(new NotificationTask(), (CHECK_ALIVE_TIMER / 2), CHECK_ALIVE_TIMER);
							}
						} catch (IOException e) {
							// We failed to connect - failover to active method
							e.printStackTrace();
							SwarmNotificationManager.failover();
						}
					}
				}
			}.start();
		}
	}
	
	public void stop() {
		Log.i(Conf.TAG, "Stopping passive method");
		// Kill the connection
		if (conn != null) {
			conn.close(null);
			conn = null;
		}
		// Stop the check timer
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/*
	 * Check if this connection is still alive
	 */
	private class NotificationTask extends TimerTask {
		public void run() {
			if (conn != null) {
				conn.sendPacket(pingPayload);
				SwarmNotificationManager.ping();
			}
		}	
	}
	
	/*
	 * NetworkHandler methods
	 */
	public void onConnected(ConnectionManager conn) {
		try {
			conn.setSoTimeout(CONN_TIMEOUT);
		} catch (IOException e) {
		}
		SwarmNotificationManager.ping();
	}
	
	public void onConnectionLost(ConnectionManager conn, Throwable reason) {
		// Ignores callbacks from a connection that is no longer the current one, such as one
		// already replaced.
		if (conn == PassiveNotificationManager.conn) {
			PassiveNotificationManager.conn = null;
			// A null reason, which stop passes to close, is treated as a deliberate shutdown, so
			// no reconnect follows.
			if (reason != null)
				connect();
		}
	}
	
	public void onPacketReceived(final int type, final byte[] msg) throws IOException {
		// 2 = auth request, 5 = notification
		if (type == 2) {
			if (Swarm.user != null) {
				conn.sendPacket(new PacketAuth(Swarm.user.userId, Swarm.user.username).getPayload());
			}
		} else if (type == 5) {
			// Only the id in the notification is checked; a match with the current user polls at
			// once instead of waiting for the timer.
			PacketNotification packet = (PacketNotification)Packet.build(msg, type);
			if (Swarm.user != null) {
				if (packet.id == Swarm.user.userId) {
					// Run the ping right away
					SwarmNotificationManager.ping();
				}
			}
		}
	}
}
