/*
 * Tracks connected server clients in a set and in a map by swarm id, with both guarded by locking
 * on the set. add registers a client and disconnects any earlier client holding the same swarm id
 * on a different connection. processTimeouts disconnects clients that have been silent for more
 * than 30 seconds. All state is static, and the singleton instance holds none.
 */
package com.teltedex.cestos2.utils;

import com.teltedex.cestos2server.CestosClient;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class ServerUserManager {

	private static final LinkedHashSet<CestosClient> clients = new LinkedHashSet<CestosClient>();
	private static final HashMap<Integer, CestosClient> clientsBySwarmId = new HashMap<Integer, CestosClient>();
	private static ServerUserManager shared;

	private ServerUserManager() {
		
	}
	
	public static ServerUserManager getShared() {
		if (shared == null) {
			shared = new ServerUserManager();
		}
		return shared;
	}
	
	public static int getNumOnline() {
		return clients.size();
	}
	
	public static CestosClient getUser(int swarmId) {
		synchronized (clients) {
			return clientsBySwarmId.get(swarmId);
		}
	}
	
	public static void processTimeouts() {
		long now = System.currentTimeMillis();
		LinkedHashSet<CestosClient> tmpList;
		synchronized (clients) {
			// The loop runs over a snapshot taken under the lock, so later add or remove calls
			// cannot change the set it iterates.
			tmpList = (LinkedHashSet<CestosClient>) clients.clone();
		}
		if (tmpList != null) {
			for (CestosClient c : tmpList) {
				if (c == null) continue;
				long diff = now - c.lastData;
				// A client last heard 30001 ms ago is dropped, and one at exactly 30000 ms is
				// kept.
				if (diff > 30000) {
					System.out.println("Disconnecting idle client: " + c.toString());
					try {
						c.disconnect("Idle Client");
						if (c.handler != null) {
							c.handler.connectionLost(c, new Throwable("Idle Client"));
						}
					} catch (Exception e) {
					
					}
				}
			}
		}
	}
	
	public static void add(CestosClient client) {
		CestosClient existing;
		synchronized (clients) {
			existing = clientsBySwarmId.get(client.swarm_id);
			if (client != null) {
				clients.add(client);
				clientsBySwarmId.put(client.swarm_id, client);
			}
		}
		// If A holds swarm id 7 and B registers with id 7 on another connection, the map now
		// points to B and A is disconnected, while A stays in the set until it is removed.
		if (existing != null && existing.sc != client.sc) {
			System.out.println("Duplicate Connections!");
			/* Disconnect existing */
			existing.disconnect("Double-connected: " + existing.username);
		}
	}
	
	/**
	 * The swarm_id entry is removed only while it is this client's, so a newer client under the
	 * same id stays registered.
	 */
	public static void remove(CestosClient client) {
		synchronized (clients) {
			if (client != null) {
				clients.remove(client);
				if (clientsBySwarmId.get(client.swarm_id) == client)
					clientsBySwarmId.remove(client.swarm_id);
			}
		}
	}
}
