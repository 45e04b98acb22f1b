/*
 * Keeps the loaded SwarmAchievement objects in a list and in a SparseArray keyed by id, and
 * unlocks them for the player. loadAchievements must run first, because until it fills the map
 * giveAchievement finds nothing and returns without effect. giveAchievements reads a CestosUser's
 * level, streak, wins, games, showcase, trophies and customizations, plus the shared friend list,
 * and calls giveAchievement for each threshold met. giveAchievement asks the service to unlock the
 * entry, and only after it reports success does it credit coins locally and report them to the
 * server. The int constants are the ids used as map keys.
 */
package com.teltedex.cestos2.utils;

import android.util.SparseArray;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.FriendListManager;
import com.teltedex.packets.PacketCoins;
import com.swarmconnect.SwarmAchievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Achievements {
	public static final int LEVEL_2		 				= 1;
	public static final int LEVEL_5		 				= 2;
	public static final int LEVEL_10		 			= 3;
	public static final int LEVEL_20	 				= 4;
	public static final int LEVEL_30	 				= 5;
	public static final int LEVEL_40	 				= 6;
	public static final int LEVEL_50	 				= 7;
	public static final int LEVEL_99	 				= 8;
	public static final int MINES_BLACKHOLE_TURN_2 		= 9;
	public static final int MINES_BLACKHOLE_TURN_4 		= 10;
	public static final int MINES_BLACKHOLE_TURN_6 		= 11;
	public static final int STREAK_3	 				= 12;
	public static final int STREAK_5	 				= 13;
	public static final int STREAK_10	 				= 14;
	public static final int WIN_FIRST	 				= 15;
	public static final int LOSE_FIRST	 				= 16;
	public static final int GAME_TURNS_5	 			= 17;
	public static final int GAME_TURNS_10	 			= 18;
	public static final int GAME_TURNS_20	 			= 19;
	public static final int MINES_BLACKHOLE_GAME_5 		= 20;
	public static final int MINES_BLACKHOLE_GAME_10 	= 21;
	public static final int MINES_BLACKHOLE_GAME_20 	= 22;
	public static final int WIN_5	 					= 23;
	public static final int WIN_10	 					= 24;
	public static final int WIN_25	 					= 25;
	public static final int WIN_50	 					= 26;
	public static final int WIN_100	 					= 27;
	public static final int WIN_500	 					= 28;
	public static final int GAMES_5	 					= 29;
	public static final int GAMES_10 					= 30;
	public static final int GAMES_25 					= 31;
	public static final int GAMES_50	 				= 32;
	public static final int GAMES_100	 				= 33;
	public static final int GAMES_250	 				= 34;
	public static final int GAMES_1000	 				= 35;
	public static final int FRIEND	 					= 36;
	public static final int MESSAGE	 					= 37;
	public static final int SHOWCASE_2	 				= 38;
	public static final int SHOWCASE_4	 				= 39;
	public static final int SHOWCASE_6	 				= 40;
	public static final int TROPHIES_2	 				= 41;
	public static final int TROPHIES_4	 				= 43;
	public static final int TROPHIES_6	 				= 44;
	
	public static final int UNLOCK_5_COLORS 			= 45;
	public static final int UNLOCK_5_TEXTURES 			= 46;
	public static final int UNLOCK_5_EYES 				= 47;
	public static final int UNLOCK_5_MOUTHS 			= 48;
	public static final int UNLOCK_5_HATS 				= 49;
	public static final int UNLOCK_5_EXTRAS 			= 50;

	public static final int UNLOCK_TROPHY_1 			= 51;
	public static final int UNLOCK_TROPHY_3 			= 52;
	public static final int UNLOCK_TROPHY_5 			= 53;
	public static final int UNLOCK_TROPHY_10 			= 54;

	public static final int MINEFIELD_WIN_5_LIVES		= 55;
	public static final int MINEFIELD_WIN_3_LIVES		= 56;

	public static final int	PINBALL_SCORE_5				= 57;
	public static final int	PINBALL_SCORE_15			= 58;	
	public static final int	PINBALL_SCORE_25			= 59;
	public static final int	PINBALL_SCORE_35			= 60;

	public static final int	STARCOLLECTOR_SCORE_5		= 61;
	public static final int	STARCOLLECTOR_SCORE_15		= 62;
	public static final int	STARCOLLECTOR_SCORE_25		= 63;	
	public static final int	STARCOLLECTOR_WIN_NO_GOLD	= 64;
	public static final int	STARCOLLECTOR_WIN_ALL_GOLD	= 65;

	public static final int TARGETPRACTICE_SCORE_5		= 66;
	public static final int TARGETPRACTICE_SCORE_15		= 67;
	public static final int TARGETPRACTICE_SCORE_25		= 68;	
	public static final int TARGETPRACTICE_BULLSEYE		= 69;
	public static final int TARGETPRACTICE_BULLSEYE_2	= 70;
	
	/**
	 * Holds the very list passed to loadAchievements, so hidden entries removed there are also
	 * removed from the caller's list.
	 */
	public static List<SwarmAchievement> list = new ArrayList<SwarmAchievement>();
	/**
	 * Keyed by SwarmAchievement.id; giveAchievement looks ids up here, so an id absent from the
	 * loaded data cannot be granted.
	 */
	public static SparseArray<SwarmAchievement> map = new SparseArray<SwarmAchievement>();
	
	/**
	 * Hidden entries are dropped from the list and never enter the map. The map is not cleared
	 * first, so entries from an earlier load stay unless a later load has the same id.
	 */
	public static void loadAchievements(List<SwarmAchievement> ach) {
		list = ach;
		Iterator<SwarmAchievement> it = list.iterator();
		while (it.hasNext()) {
			SwarmAchievement a = it.next();
			if (a.hidden) {
				it.remove();
				continue;
			}
			map.put(a.id, a);
		}		
	}
	
	/**
	 * Thresholds are cumulative, so a user at level 25 triggers LEVEL_2, LEVEL_5, LEVEL_10 and
	 * LEVEL_20 in one call. Repeating the call grants nothing new for achievements already marked
	 * unlocked, because giveAchievement skips those. A null user does nothing.
	 */
	public static void giveAchievements(CestosUser cu) {
		if (cu != null) {
			if (cu.level >= 2) giveAchievement(LEVEL_2);
			if (cu.level >= 5) giveAchievement(LEVEL_5);
			if (cu.level >= 10) giveAchievement(LEVEL_10);
			if (cu.level >= 20) giveAchievement(LEVEL_20);
			if (cu.level >= 30) giveAchievement(LEVEL_30);
			if (cu.level >= 40) giveAchievement(LEVEL_40);
			if (cu.level >= 50) giveAchievement(LEVEL_50);
			if (cu.level >= 99) giveAchievement(LEVEL_99);
			
			if (cu.streak >= 3) giveAchievement(STREAK_3);
			if (cu.streak >= 5) giveAchievement(STREAK_5);
			if (cu.streak >= 10) giveAchievement(STREAK_10);
			
			if (cu.wins >= 5) giveAchievement(WIN_5);
			if (cu.wins >= 10) giveAchievement(WIN_10);
			if (cu.wins >= 25) giveAchievement(WIN_25);
			if (cu.wins >= 50) giveAchievement(WIN_50);
			if (cu.wins >= 100) giveAchievement(WIN_100);
			if (cu.wins >= 500) giveAchievement(WIN_500);
			// Sums the first three game counters, so games must hold at least three entries; for
			// example 3 + 4 + 4 = 11 passes GAMES_5 and GAMES_10.
			int totalGames = cu.games[0] + cu.games[1] + cu.games[2];
			if (totalGames >= 5) giveAchievement(GAMES_5);
			if (totalGames >= 10) giveAchievement(GAMES_10);
			if (totalGames >= 25) giveAchievement(GAMES_25);
			if (totalGames >= 50) giveAchievement(GAMES_50);
			if (totalGames >= 100) giveAchievement(GAMES_100);
			if (totalGames >= 250) giveAchievement(GAMES_250);
			if (totalGames >= 1000) giveAchievement(GAMES_1000);
			
			// FRIEND depends on the shared friend list rather than the user object, and needs that
			// list to be non-null and non-empty.
			if (FriendListManager.friends != null && FriendListManager.friends.size() > 0) {
				giveAchievement(FRIEND);
			}
			
			if (cu.showcaseSize >= 2) giveAchievement(SHOWCASE_2);
			if (cu.showcaseSize >= 4) giveAchievement(SHOWCASE_4);
			if (cu.showcaseSize >= 6) giveAchievement(SHOWCASE_6);

			// unlockedTrophies counts every owned collectable, numTrophies only those marked
			// active; for example 5 owned with 2 active gives UNLOCK_TROPHY_1, UNLOCK_TROPHY_3,
			// UNLOCK_TROPHY_5 and TROPHIES_2.
			int numTrophies = 0;
			int unlockedTrophies = 0;
			if (cu.collectables != null) {
				unlockedTrophies = cu.collectables.length;
				for (Collectable c : cu.collectables) {
					if (c.active) numTrophies++;
				}
			}
			if (numTrophies >= 2) giveAchievement(TROPHIES_2);
			if (numTrophies >= 4) giveAchievement(TROPHIES_4);
			if (numTrophies >= 6) giveAchievement(TROPHIES_6);
			
			if (unlockedTrophies >= 1) giveAchievement(UNLOCK_TROPHY_1);
			if (unlockedTrophies >= 3) giveAchievement(UNLOCK_TROPHY_3);
			if (unlockedTrophies >= 5) giveAchievement(UNLOCK_TROPHY_5);
			if (unlockedTrophies >= 10) giveAchievement(UNLOCK_TROPHY_10);
			
			// Each category key must map to a collection of at least five items; a missing key
			// just skips that achievement.
			if (cu.groupedCustomizations != null) {
				if (cu.groupedCustomizations.get("COLOR") != null && cu.groupedCustomizations.get("COLOR").size() >= 5) {
					giveAchievement(UNLOCK_5_COLORS);
				}
				if (cu.groupedCustomizations.get("TEXTURE") != null && cu.groupedCustomizations.get("TEXTURE").size() >= 5) {
					giveAchievement(UNLOCK_5_TEXTURES);
				}
				if (cu.groupedCustomizations.get("EYES") != null && cu.groupedCustomizations.get("EYES").size() >= 5) {
					giveAchievement(UNLOCK_5_EYES);
				}
				if (cu.groupedCustomizations.get("MOUTH") != null && cu.groupedCustomizations.get("MOUTH").size() >= 5) {
					giveAchievement(UNLOCK_5_MOUTHS);
				}
				if (cu.groupedCustomizations.get("HATS") != null && cu.groupedCustomizations.get("HATS").size() >= 5) {
					giveAchievement(UNLOCK_5_HATS);
				}
				if (cu.groupedCustomizations.get("EXTRAS") != null && cu.groupedCustomizations.get("EXTRAS").size() >= 5) {
					giveAchievement(UNLOCK_5_EXTRAS);
				}
			}
			
		}
	}

	public static void giveAchievement(int ach) {
		// -1 is accepted as an id that grants nothing.
		if (ach == -1) return;
		final SwarmAchievement a = map.get(ach);
		// Unknown ids and achievements already marked unlocked return without contacting the
		// service.
		if (a == null || a == null || a.unlocked) return;
		a.unlock(new SwarmAchievement.AchievementUnlockedCB() {

			@Override
			public void achievementUnlocked(boolean unlocked) {
				if (unlocked) {
					// unlocked is set only here, after the service reports success, so a failed
					// unlock leaves it false and a later call tries again.
					a.unlocked = true;
					// Give them some points!
					CestosManager cm = CestosManager.getShared();
					// Each achievement point is worth 20 coins, so 15 points gives 300. The local
					// balance changes only if a user is loaded, but the packet is sent either way.
					int coins = a.points * 20;
					if (cm.user != null) cm.user.points += coins;
					cm.sendPacket(new PacketCoins(coins));
				}

			}
		});
	}
}
