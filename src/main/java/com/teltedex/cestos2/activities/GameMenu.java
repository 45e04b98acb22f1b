/*
 * Base activity for game screens. onCreate calls the subclass's setupPlayers, loads the single
 * texture set that matches screen density, starts the engine, and picks the multiplayer or solo
 * layout before calling setupViews. When loading finishes, startGame is called, and each frame
 * updates game once a subclass has set it. Game event and move packets are queued on
 * CestosGame.waitingPackets rather than handled here. On destroy, a PLAYER_LEFT event is sent
 * while inGame is true.
 */
package com.teltedex.cestos2.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.game.CestosGame;
import com.teltedex.cestos2.utils.FileReader;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.opengl.EggineGLSurfaceView;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketMoves;

public abstract class GameMenu extends CestosBaseActivity {
	protected CestosGame game = null;
	protected CestosUser[] players = null;

	private EggineGLSurfaceView surfaceView = null;
	private TextView waiting = null;
	private TextView scores = null;
	private TextView turns = null;

	/**
	 * While true, destroying this activity sends PLAYER_LEFT for the current user; set it to false
	 * to leave without sending that event.
	 */
	public boolean inGame = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		egg.setLandscape();
		// Runs before setContentView, so subclasses cannot use any views inside setupPlayers.
		setupPlayers();

		Resources resources = getResources();

		// Earlier textures are cleared, then one set is added: density above 1 uses hdpi, below 1
		// uses ldpi, and exactly 1 uses mdpi.
		Textures.clear();
		if (CestosManager.SCREEN_DENSITY > 1f) {
			Textures.addRaw(R.drawable.hdpi, FileReader.readFile(resources, R.raw.hdpi));
		} else if (CestosManager.SCREEN_DENSITY < 1f) {
			Textures.addRaw(R.drawable.ldpi, FileReader.readFile(resources, R.raw.ldpi));
		} else {
			Textures.addRaw(R.drawable.mdpi, FileReader.readFile(resources, R.raw.mdpi));
		}

		egg.screenMaintainRatio = false;
		egg.init(0, 569, 320);

		setContentView(this instanceof MultiplayerGameMenu ? R.layout.game_multi : R.layout.game_solo);
		surfaceView = (EggineGLSurfaceView) findViewById(R.id.surfaceview);
		egg.setSurfaceView(surfaceView);
		waiting = (TextView) findViewById(R.id.waiting);
		scores = (TextView) findViewById(R.id.scores);
		turns = (TextView) findViewById(R.id.turns);

		// Empty text hides both views until the game sets values.
		setScoresText("");
		setTurnsText("");

		// Runs after the shared views are found, so subclasses can use their own views from the
		// chosen layout.
		setupViews();

		surfaceView.setFocusable(true);
		surfaceView.requestFocus();
	}

	@Override
	public void onStartedLoading() {
		
	}
	@Override
	public void onFinishedLoading() {
		System.gc();
		startGame();
	}

	public abstract void startGame();

	public final void setScoresText(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A non-empty string shows the view and an empty one hides it; passing null would
				// throw here.
				if (s.length() > 0) {
					scores.setVisibility(View.VISIBLE);
				} else {
					scores.setVisibility(View.GONE);
				}
				scores.setText(s);
			}
		});
	}
	public final void setTurnsText(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (s.length() > 0) {
					turns.setVisibility(View.VISIBLE);
				} else {
					turns.setVisibility(View.GONE);
				}
				turns.setText(s);
			}
		});
	}

	public final void showWaiting(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waiting.setVisibility(show?View.VISIBLE:View.GONE);
			}
		});
	}

	// ~~~ Abstract Methods ~~~ //

	protected abstract void setupPlayers();

	protected abstract void setupViews();

	public abstract void leaveGame();

	@Override
	public void onResume() {
		super.onResume();
		if (cm.connected()) {
			egg.resumeSurface();
		}
	}

	@Override
	public void onDestroy() {
		l("onDestroy(): "+this);
		super.onDestroy();

		// Sent only with a logged-in user, so leaving before login sends nothing.
		if (cm.user != null && inGame) {
			l("SENDING PLAYER_LEFT DUE TO ONDESTROY()");
			cm.sendPacket(new PacketGameEvent(PacketGameEvent.PLAYER_LEFT, cm.user.id));
		}

		game = null;
		Textures.release();
		System.gc();
	}

	@Override
	public void updateFrame() {
		if (game != null) {
			game.update();
		}
	}

	public void connectionLost() {
		if (game != null) {
			game.connectionLost();
		}
	}



	// ~~~ Handle Packets ~~~ //

	@Override
	public boolean handlePacket(Packet p) {
		boolean result = false;
		if (p instanceof PacketGameEvent || p instanceof PacketMoves) {
			// The queue is static and is locked while adding; code reading it must take the same
			// lock.
			synchronized (CestosGame.waitingPackets) {
				CestosGame.waitingPackets.add(p);
			}
			// true marks the packet as handled here; all other packet types return false.
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once a game exists it receives all key presses, including back; before that, the normal
		// activity handling applies.
		return game != null ? game.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
	}

	@Override
	public String getTrackingName() {
		return "/game";
	}
}
