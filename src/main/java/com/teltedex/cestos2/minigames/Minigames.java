/*
 * Registry of the six minigames: each int constant is the index into four parallel arrays of game
 * class, title, drawable icon id and description, so all four arrays must keep the same order.
 */
package com.teltedex.cestos2.minigames;

import com.teltedex.cestos2.R;
import com.teltedex.cestos2.game.MultiplayerCestosGame;

public class Minigames {
	public static final int
		TARGETPRACTICE = 0,
		PINBALL = 1,
		MINEFIELD = 2,
		STAR_COLLECTOR = 3,
		BLACKHOLE = 4,
		RACE = 5;
	
	/**
	 * A raw Class array, because Java cannot create a generic array; assigning it is an unchecked
	 * conversion.
	 */
	public static final Class<? extends MultiplayerCestosGame>[] games = new Class[] {
		TargetPractice.class,
		Pinball.class,
		MineField.class,
		StarCollector.class,
		BlackHole.class,
		Race.class
	};
	
	public static final String[] gameTitles = new String[] {
		"Target Practice",
		"Pinball",
		"Minefield",
		"Star Collector",
		"Blackhole",
		"Race"
	};
	
	public static final int[] gameIcons = new int[] {
		R.drawable.target_icon,
		R.drawable.bumper_icon,
		R.drawable.minefield_icon,
		R.drawable.starcollector_icon,
		R.drawable.blackhole_icon,
		R.drawable.race_icon
	};
	
	public static final String[] gameDescriptions = new String[] {
		"Aim for the bullseye!",
		"Hit the bumpers!",
		"Avoid the mines!",
		"Collect the stars!",
		"Avoid the black hole!",
		"Hit the numbers in order!"
	};
}
