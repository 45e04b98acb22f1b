/*
 * Adds networked play to CestosGame. It lays out marbles for two, three or four players, sends the
 * local player's moves as a PacketMoves for the current turn, and applies only moves that arrive
 * for that same turn. Packets queued in waitingPackets are handled in preUpdate under the list's
 * lock. postUpdate runs the turn clock: in ORDERS a bar shrinks over 15 s and moves are submitted
 * when it empties, and in WAITING a timeout event is sent after 30 s. Players who leave while a
 * turn is RUNNING are held in disconnectedPlayers and marked dead in postEndMode.
 */
package com.teltedex.cestos2.game;

import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.activities.MultiplayerGameMenu;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.cestos2server.Move;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketMoves;

import java.util.LinkedList;

public abstract class MultiplayerCestosGame extends CestosGame {
	
	/**
	 * Kept as a float so that diff / TURN_TIMEOUT below is a fractional division rather than an
	 * integer one.
	 */
	private static final float TURN_TIMEOUT = 15 * 1000;
	/**
	 * Set when the timeout event is sent and checked before sending, so the event goes out at most
	 * once while the flag stays set.
	 */
	protected boolean kicking = false;
	private static final long KICK_TIMEOUT = 30 * 1000;
	protected LinkedList<CestosUser> disconnectedPlayers = new LinkedList<CestosUser>();
	
	public MultiplayerCestosGame(){}

	@Override
	public void spawnMarbles() {
		// Each player gets fewer marbles as the player count rises: 3, 2 or 1. Any other count
		// leaves mMarbles as it was. The two-player layout mirrors each side, with one marble per
		// player on rows 80, 160 and 240.
		if (mNumPlayers == 2) {
			mNumMarbles = 3;
			mMarbles = new Marble[mNumPlayers][mNumMarbles];
			mMarbles[0][0] = new Marble(80, 80, 0);
			mMarbles[0][1] = new Marble(80 * 5, 80 * 2, 0);
			mMarbles[0][2] = new Marble(80, 80 * 3, 0);

			mMarbles[1][0] = new Marble(80 * 5, 80, 1);
			mMarbles[1][1] = new Marble(80, 80 * 2, 1);
			mMarbles[1][2] = new Marble(80 * 5, 80 * 3, 1);
		} else if (mNumPlayers == 3) {
			mNumMarbles = 2;
			mMarbles = new Marble[mNumPlayers][mNumMarbles];
			mMarbles[0][0] = new Marble(60, 90, 0);
			mMarbles[0][1] = new Marble(100, 60, 0);

			mMarbles[1][0] = new Marble(420, 90, 1);
			mMarbles[1][1] = new Marble(380, 60, 1);

			mMarbles[2][0] = new Marble(210, 270, 2);
			mMarbles[2][1] = new Marble(270, 270, 2);
		} else if (mNumPlayers == 4) {
			mNumMarbles = 1;
			mMarbles = new Marble[mNumPlayers][mNumMarbles];
			mMarbles[0][0] = new Marble(60, 60, 0);
			mMarbles[1][0] = new Marble(60, 260, 1);
			mMarbles[2][0] = new Marble(420, 260, 2);
			mMarbles[3][0] = new Marble(420, 60, 3);
		}
	}
	
	protected void _submitMoves() {
		Move[] moves = new Move[mNumMarbles];
		for (int i = 0; i < moves.length; i++) {
			moves[i] = mMarbles[mPlayerNum][i].getMove();
		}
		// Moves are sent only while the local player is alive.
		if (!mPlayers[mPlayerNum].dead) cm.sendPacket(new PacketMoves(mTurn, moves));
	}
	
	protected void _giveAchievements() {
		// The thresholds are checked independently, so a game of 20 turns grants all three.
		if (mTurn >= 5) {
			Achievements.giveAchievement(Achievements.GAME_TURNS_5);
		}
		if (mTurn >= 10) {
			Achievements.giveAchievement(Achievements.GAME_TURNS_10);
		}
		if (mTurn >= 20) {
			Achievements.giveAchievement(Achievements.GAME_TURNS_20);
		}
		if (mMode == Mode.GAME_OVER && mTurn <= 1) {
			// check the local player's final place
			Winner[] winners = getWinners();
			for (Winner w : winners) {
				if (w.userId == cm.user.id) {
					if (w.place == 0) {
						Achievements.giveAchievement(Achievements.WIN_FIRST);
					}
					// Place 0 is first, and the last index of winners is last place.
					if (w.place == (winners.length-1)) {
						Achievements.giveAchievement(Achievements.LOSE_FIRST);
					}
					break;
				}
			}
		}
	}
	
	@Override
	protected void postEndMode() {
		if (disconnectedPlayers.size() > 0) {
			for (CestosUser cu : disconnectedPlayers) {
				markPlayerDead(cu);
			}
			disconnectedPlayers.clear();
		}
	}
	
	@Override
	protected void preUpdate() {
		// The size check outside the lock skips locking when nothing is queued; the list is
		// cleared inside the lock so each packet is handled once.
		if (waitingPackets.size() > 0) {
			synchronized(waitingPackets) {
				for (Packet p : waitingPackets) {
					handlePacket(p);
				}
				waitingPackets.clear();
			}
		}
	}
	
	@Override
	protected void postUpdate() {
		if (mMode == Mode.ORDERS) {
			// check for forced turn end
			long now = System.currentTimeMillis();
			long diff = now - timerStarted;
	
			// For example, 7500 ms gives 0.5, and from 15000 ms on the value is clamped to 0 and
			// the moves are forced in.
			float percent = Math.max(0.0f, 1.0f - (diff / TURN_TIMEOUT));
			timerBar.scale(percent, 1);

			if (percent == 0.0f) {
				l("forced-submitting moves");
				submitMoves();
			}
		} else if (mMode == Mode.WAITING) {
			// A dead local player never sends the timeout event.
			if (!kicking && System.currentTimeMillis() - timerStarted > KICK_TIMEOUT && !mPlayers[mPlayerNum].dead) {
				kicking = true;
				l("sending kick packet!");
				cm.sendPacket(new PacketGameEvent(PacketGameEvent.TURN_TIMEOUT, mTurn));
			}
		}
	}
	
	@Override
	public void handlePacket(Packet packet) {
		if (packet instanceof PacketMoves) {
			PacketMoves p = (PacketMoves) packet;
			// Moves tagged with any other turn are dropped.
			if (p.turn == mTurn) {
				loadMoves(p.turnMoves);
			}
		} else if (packet instanceof PacketGameEvent) {
			PacketGameEvent p = (PacketGameEvent) packet;
			// PLAYER_LEFT carries the disconnected user's id in data.
			if (p.event == PacketGameEvent.PLAYER_LEFT) {
				// Once the winners are known, leave events are ignored.
				if (!((MultiplayerGameMenu)menu).gotWinnersPacket) { // make sure the game isn't done already
					for (CestosUser cu : mPlayers) {
						if (cu != null && cu.id == p.data) {
							// a player disconnected
							if (mMode == Mode.RUNNING) {
								synchronized (disconnectedPlayers) {
									disconnectedPlayers.add(cu);
								}
							} else {
								markPlayerDead(cu);
							}
							break;
						}
					}
					// Win or loss is rechecked even when no player matched the id.
					checkForWinLose();
				}
			}
		}
	}
}
