/* Stand-in for the Swarm SDK's mail message (see Swarm): all mail is kept in this process's memory. */
package com.swarmconnect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SwarmMessage {
	static final List<SwarmMessage> all = new ArrayList<SwarmMessage>();

	public SwarmUser from;
	public String message;
	int toUserId;
	boolean read;
	private final Date sent = new Date();

	public Date getSentDate() {
		return sent;
	}

	public static void sendMessage(int toUserId, String text, final SwarmMessageThread.SentMessageCB cb) {
		if (Swarm.user == null) {
			if (cb != null)
				Swarm.post(new Runnable() {
					public void run() {
						cb.sendFailed();
					}
				});
			return;
		}
		final SwarmMessage m = new SwarmMessage();
		m.from = new SwarmUser(Swarm.user);
		m.message = text;
		m.toUserId = toUserId;
		final boolean newThread;
		synchronized (all) {
			newThread = SwarmMessageThread.between(m.from.userId, toUserId).isEmpty();
			all.add(m);
		}
		Swarm.notify(toUserId, new NotificationMessage(m));
		if (cb != null)
			Swarm.post(new Runnable() {
				public void run() {
					cb.sentMessage(newThread, toUserId);
				}
			});
	}
}
