/*
 * Single-player game: submitting gathers the local player's moves and applies them at once as the
 * turn's only row, and it gives no achievements.
 */
package com.teltedex.cestos2.game;

import com.teltedex.cestos2server.Move;

public abstract class SoloCestosGame extends CestosGame {
	
	public SoloCestosGame(){}

	protected void _submitMoves() {
		Move[] moves = new Move[mNumMarbles];
		for (int i = 0; i < moves.length; i++) {
			moves[i] = mMarbles[mPlayerNum][i].getMove();
		}
		Move[][] tm = {moves};
		loadMoves(tm);
	}
	
	protected void _giveAchievements() {
		
	}
}
