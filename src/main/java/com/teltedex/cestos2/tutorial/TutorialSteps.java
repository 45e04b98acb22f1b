/*
 * Integer identifiers for tutorial stages, from WELCOME at 0 to DONE at 13; the declaration order
 * differs from numeric order, and no constant equals 1.
 */
package com.teltedex.cestos2.tutorial;

public class TutorialSteps {
	public static final int WELCOME		 	= 0;
	public static final int AIM_ONE		 	= 2;
	public static final int AIM_TWO 		= 5;
	public static final int AIM_THREE 		= 8;
	public static final int AIM_FOUR 		= 10;
	public static final int TIMER		 	= 3;
	public static final int BUMPERS		 	= 4;
	public static final int RACE		 	= 7;
	public static final int TARGET		 	= 6;
	public static final int STARS		 	= 9;
	public static final int BLACKHOLE	 	= 11;
	public static final int CONGRATS	 	= 12;
	public static final int DONE		 	= 13;			
}
