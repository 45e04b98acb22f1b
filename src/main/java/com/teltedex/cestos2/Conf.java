/*
 * Central static configuration and settings for the game: constants, catalog arrays filled at load
 * time, and user preference flags mirrored in static fields. loadSettings fills the flags from the
 * shared Eggine preferences, and each setter updates its flag and commits it straight away, so
 * other code can read the static field instead of the store. Feature-ad timing, tip auto-disable
 * and rating state also persist through the same preferences. Showcase slot positions are fixed
 * tables chosen by slot count.
 */
package com.teltedex.cestos2;

import android.content.SharedPreferences.Editor;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.utils.Point;

import java.util.ArrayList;
import java.util.HashMap;

public class Conf {
	public static final String HTTP_HOST = "http://gamehost.example/";
	public static final String SERVER_HOST = "gamehost.example";
	public static final String PROJ = "com.teltedex.cestos2";
	public static final String TAG = "Cestos2";
	public static final int CESTOS_VERSION = 16;
	public static final int HIGHLIGHT_COLOR = 0x889ED8FC; 
	
	public static final int WORLD_OFFSET = 44;

	/**
	 * The URL on the web host that the setting cestos.web.host names, or the URL as given when it
	 * is not set.
	 */
	public static String webUrl(String url) {
		String host = System.getProperty("cestos.web.host");
		return host == null ? url : url.replaceFirst("^http://[^/]+", "http://" + host);
	}
	
	public static final String FONT_NAME = "BADABB.TTF"; 
	
	public static final int COINS_PER_OF = 20;
	
	public static Collectable[] collectables;
	public static Customization[] customizations;
	/**
	 * Rebuilt by loadCustomizations; maps each category to its customizations in the order they
	 * appear in the loaded array.
	 */
	public static HashMap<String, ArrayList<Customization>> groupedCustomizations = new HashMap<String, ArrayList<Customization>>();
	
	public static boolean useFilter = true;
	public static boolean useChat = true;
	public static boolean useTips = true;
	public static boolean useMusic = true;
	public static boolean useSound = true;
	public static boolean useVibration = true;
	public static boolean useNotifications = true;
	
	public static boolean haveBeggedForRating = false;
	public static boolean autoDisabledTips = false;
	
	//First index is [numSlots - 1]
	private static Point[][] showcaseSlots = new Point[6][];
	
	static {
		// Row n-1 holds exactly n points, so slotsForShowcase(3) returns the three-point row at
		// index 2.
		showcaseSlots[0] = new Point[] { new Point(76, 78) };
		
		showcaseSlots[1] = new Point[] { new Point(57, 75), new Point(76+25, 78-12) };
		showcaseSlots[2] = new Point[] { new Point(40, 80), new Point(78, 66), new Point(112,55) };
		showcaseSlots[3] = new Point[] { new Point(51, 40), new Point(95,23), new Point(62,110), new Point(76+28,78+16) };
		showcaseSlots[4] = new Point[] { new Point(72, 12), new Point(78-29, 78-6), new Point(76+28,78-11), new Point(78-24,62+73), new Point(76+34,62+66) };
		showcaseSlots[5] = new Point[] { new Point(48, 60), new Point(85,58), new Point(122,56), new Point(48,129), new Point(84,125), new Point(121,121) };
	}
	
	
	
	/**
	 * Needs Eggine's shared instance and its preferences to be ready. Chat, tips, filter and
	 * notifications default to true when never saved; music, sound and vibration are copied from
	 * Eggine's own fields rather than read by key here.
	 */
	public static void loadSettings() {
		useChat = Eggine.getShared().mPrefs.getBoolean("useChat", true);
		useTips = Eggine.getShared().mPrefs.getBoolean("useTips", true);
		useFilter = Eggine.getShared().mPrefs.getBoolean("useFilter", true);
		useNotifications = Eggine.getShared().mPrefs.getBoolean("useNotifications", true);
		useMusic = Eggine.getShared().useMusic;
		useSound = Eggine.getShared().useSound;
		useVibration = Eggine.getShared().useVibration;
		
		haveBeggedForRating = Eggine.getShared().mPrefs.getBoolean("haveBeggedForRating", false);
		autoDisabledTips = Eggine.getShared().mPrefs.getBoolean("autoDisabledTips", false);
	}
	
	
	public static boolean shouldShowFeature() {
		// 3600000 ms is 60 × 60 × 1000, one hour. With no saved time the default 0 makes the gap
		// huge, so the first call returns true; showedFeaturedAd restarts the hour.
		long lastFeature = Eggine.getShared().mPrefs.getLong("lastFeature", 0);
		
		// at most once an hour
		return (System.currentTimeMillis() - lastFeature > 3600000L);
	}
	
	public static void showedFeaturedAd() {
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putLong("lastFeature", System.currentTimeMillis());
		editor.commit();
	}
	
	public static void autoDisableTips() {
		// setTips persists useTips as false in its own commit; the autoDisabledTips flag below
		// follows in a second commit.
		autoDisabledTips = true;
		Conf.setTips(false);
		
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("autoDisabledTips", true);
		editor.commit();
	}
	
	public static void beggedForRating() {
		haveBeggedForRating = true;
		
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("haveBeggedForRating", true);
		editor.commit();
	}
	
	public static void setFilter(boolean val) {
		useFilter = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useFilter", useFilter);
		editor.commit();
	}
	
	public static void setChat(boolean val) {
		useChat = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useChat", useChat);
		editor.commit();
	}
	
	public static void setTips(boolean val) {
		useTips = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useTips", useTips);
		editor.commit();
	}
	
	/**
	 * Sound and vibration follow the same pattern: the Eggine field and this class's mirror both
	 * change before the value is committed, so a later loadSettings, which copies from Eggine,
	 * sees the new state.
	 */
	public static void setMusic(boolean val) {
		Eggine.getShared().useMusic = val;
		useMusic = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useMusic", Eggine.getShared().useMusic);
		editor.commit();
	}
	
	public static void setSound(boolean val) {
		Eggine.getShared().useSound = val;
		useSound = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useSound", Eggine.getShared().useSound);
		editor.commit();
	}
	
	public static void setVibration(boolean val) {
		Eggine.getShared().useVibration = val;
		useVibration = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useVibration", Eggine.getShared().useVibration);
		editor.commit();
	}
	
	public static void setNotifications(boolean val) {
		useNotifications = val;
		Editor editor = Eggine.getShared().mPrefs.edit();
		editor.putBoolean("useNotifications", useNotifications);
		editor.commit();
	}
	
	
	public static void loadCustomizations(Customization[] array) {
		// Clearing first makes a reload replace old groups rather than merge with them.
		groupedCustomizations.clear();
		customizations = array;
		
		for (Customization c : array) {
			// A category's list is created the first time that category is seen; for categories
			// hat, shirt, hat this gives two lists, hat holding the first and third item.
			if (groupedCustomizations.get(c.category) == null) groupedCustomizations.put(c.category, new ArrayList<Customization>());
			
			groupedCustomizations.get(c.category).add(c);
		}
	}
	
	
	/**
	 * Valid for numSlots 1 to 6; any other value falls outside the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Point[] slotsForShowcase(int numSlots) {
		return showcaseSlots[numSlots - 1];
	}
	
}
