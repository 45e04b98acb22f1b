/*
 * Process-wide static holder for values passed between screens, such as the last user id, results,
 * private game ids and game counts, plus a font shared by all views.
 */
package com.teltedex.cestos2;

import android.content.Context;
import android.graphics.Typeface;

import com.teltedex.cestos2.utils.Winner;
import com.teltedex.cestos2server.PlayerData;

public class Holder {
	public static int lastUserId = 0;
	
	public static Winner[] winners;
	public static PlayerData[] playerDatas;
	
	public static int mapMode = 0;
	
	public static int privateGameId = 0;
	public static int privateMapId = 0;
	
	public static int instanceId = 0;
	
	public static int[] gameCounts = new int[3];
	
	public static String papayaCredentials = "";
	
	/* Shared typeface, loaded on first use. */
	public static Typeface typeface = null;
	
	/**
	 * Creates the font from assets on the first call and returns the cached instance afterwards.
	 */
	public static Typeface loadTypeface(Context ctx) {
		if (typeface == null)
			typeface = Typeface.createFromAsset(ctx.getAssets(), Conf.FONT_NAME);
		
		return typeface;
	}
	
}
