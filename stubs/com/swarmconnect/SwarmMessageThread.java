/* Stand-in for the Swarm SDK's mail thread (see Swarm): the mail between the signed-in user and one other. */
package com.swarmconnect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwarmMessageThread {
	public static abstract class SentMessageCB {
		public abstract void sentMessage(boolean newThread, int threadId);

		public abstract void sendFailed();
	}

	public static abstract class GotThreadsCB {
		public abstract void gotThreads(List<SwarmMessageThread> threads);
	}

	public static abstract class GotMessagesCB {
		public abstract void gotMessages(List<SwarmMessage> messages);
	}

	public SwarmUser otherUser;
	/** False while the thread holds mail to the signed-in user that it has not read. */
	public boolean viewed;

	static List<SwarmMessage> between(int a, int b) {
		List<SwarmMessage> out = new ArrayList<SwarmMessage>();
		synchronized (SwarmMessage.all) {
			for (SwarmMessage m : SwarmMessage.all)
				if ((m.from.userId == a && m.toUserId == b) || (m.from.userId == b && m.toUserId == a))
					out.add(m);
		}
		return out;
	}

	public static void getAllThreads(final GotThreadsCB cb) {
		final List<SwarmMessageThread> threads = new ArrayList<SwarmMessageThread>();
		if (Swarm.user != null) {
			int me = Swarm.user.userId;
			Map<Integer, SwarmMessageThread> byUser = new LinkedHashMap<Integer, SwarmMessageThread>();
			synchronized (SwarmMessage.all) {
				for (int i = SwarmMessage.all.size() - 1; i >= 0; i--) {
					SwarmMessage m = SwarmMessage.all.get(i);
					int other = m.from.userId == me ? m.toUserId : m.toUserId == me ? m.from.userId : 0;
					if (other == 0)
						continue;
					SwarmMessageThread t = byUser.get(other);
					if (t == null) {
						byUser.put(other, t = new SwarmMessageThread());
						t.otherUser = Swarm.userFor(other);
						t.viewed = true;
					}
					if (m.toUserId == me && !m.read)
						t.viewed = false;
				}
			}
			threads.addAll(byUser.values());
		}
		Swarm.post(new Runnable() {
			public void run() {
				cb.gotThreads(threads);
			}
		});
	}

	public void reply(String text, SentMessageCB cb) {
		SwarmMessage.sendMessage(otherUser.userId, text, cb);
	}

	public void markRead() {
		if (Swarm.user == null)
			return;
		for (SwarmMessage m : between(Swarm.user.userId, otherUser.userId))
			if (m.toUserId == Swarm.user.userId)
				m.read = true;
		viewed = true;
		SwarmMessage.countNew();
	}

	public void getMessages(final GotMessagesCB cb) {
		final List<SwarmMessage> list = Swarm.user == null ? new ArrayList<SwarmMessage>() : between(Swarm.user.userId, otherUser.userId);
		Swarm.post(new Runnable() {
			public void run() {
				cb.gotMessages(list);
			}
		});
	}
}
