/*
 * Stand-in for the Swarm SDK's achievements (see Swarm): the achievements the game defines in its
 * own list (com.teltedex.cestos2.utils.Achievements), named from it, unlocked in this process's memory.
 */
package com.swarmconnect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SwarmAchievement {
	public static abstract class GotAchievementsListCB {
		public abstract void gotList(List<SwarmAchievement> achievements);
	}

	public static abstract class AchievementUnlockedCB {
		public abstract void achievementUnlocked(boolean unlocked);
	}

	private static final int POINTS = 10;
	/** Unlocked achievement ids, by user id "id:achievement". */
	private static final Set<String> unlockedByUser = new HashSet<String>();

	public int id;
	public int points;
	public String title;
	public String description;
	public boolean hidden;
	public boolean unlocked;

	public static void getAchievementsList(final GotAchievementsListCB cb) {
		final List<SwarmAchievement> list = new ArrayList<SwarmAchievement>();
		try {
			for (Field f : Class.forName("com.teltedex.cestos2.utils.Achievements").getFields()) {
				if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers()))
					continue;
				SwarmAchievement a = new SwarmAchievement();
				a.id = f.getInt(null);
				String[] words = f.getName().toLowerCase().split("_");
				StringBuilder title = new StringBuilder();
				for (String w : words)
					title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
				a.title = title.toString();
				a.description = a.title;
				// Each achievement gets the fixed POINTS, a description equal to its title and
				// hidden left false; the real Swarm SDK takes these values from each achievement's
				// settings on Swarm's servers.
				a.points = POINTS;
				a.unlocked = Swarm.user != null && unlockedByUser.contains(Swarm.user.userId + ":" + a.id);
				list.add(a);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Swarm.post(new Runnable() {
			public void run() {
				cb.gotList(list);
			}
		});
	}

	public void unlock(final AchievementUnlockedCB cb) {
		final boolean ok = Swarm.user != null && unlockedByUser.add(Swarm.user.userId + ":" + id);
		Swarm.post(new Runnable() {
			public void run() {
				cb.achievementUnlocked(ok);
			}
		});
	}
}
