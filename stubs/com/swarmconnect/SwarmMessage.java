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

	/** Sets the signed-in user's numNewMessages to the mail to that user not yet read. */
	static void countNew() {
		if (Swarm.user == null)
			return;
		int n = 0;
		synchronized (all) {
			for (SwarmMessage m : all)
				if (m.toUserId == Swarm.user.userId && !m.read)
					n++;
		}
		Swarm.user.numNewMessages = n;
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
		countNew();
		Swarm.notify(toUserId, new NotificationMessage(m));
		if (cb != null)
			Swarm.post(new Runnable() {
				public void run() {
					cb.sentMessage(newThread, toUserId);
				}
			});
	}
}
