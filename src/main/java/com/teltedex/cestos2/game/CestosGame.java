/*
 * A subclass fills mMarbles in spawnMarbles and supplies the end-of-game rules, and init reads
 * mPlayerNum, which setPlayers sets. Turns cycle through ORDERS (drag to aim), WAITING (moves
 * submitted) and RUNNING (loadMoves sets velocities and update steps the world). They then return
 * to ORDERS, or go on to GAME_OVER and LEAVE_GAME. Every mode change runs leaveMode then
 * enterMode, and these call the pre and post hooks around the built-in work. Bodies are only
 * destroyed between steps, through the toDestroy queue.
 */
package com.teltedex.cestos2.game;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.utils.Array;
import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.activities.GameMenu;
import com.teltedex.cestos2.activities.MultiplayerGameMenu;
import com.teltedex.cestos2.box2d.Box2dSprite;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.cestos2server.Move;
import com.teltedex.eggine.Eggine;
import com.teltedex.eggine.Font;
import com.teltedex.eggine.Sprite;
import com.teltedex.eggine.Texture;
import com.teltedex.eggine.Textures;
import com.teltedex.eggine.handlers.InputHandler;
import com.teltedex.eggine.utils.Point;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketGameEvent;
import com.teltedex.packets.PacketWinner;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Base of every game: the Box2D world of the 480 by 320 field (drawn 44 pixels right, 32 pixels a
 * metre), the players and their marbles, the turn cycle through Mode and the touch input that
 * aims the local player's marbles. Each update is one fixed physics step, so every client that
 * loads the same moves runs the same turn.
 */
public abstract class CestosGame implements ContactListener, InputHandler {
	private static final String TAG = "CestosGame";
	private static final float PIXELS_PER_METRE = 32f;
	private static final float FIELD_WIDTH = 480, FIELD_HEIGHT = 320;
	/** A marble's velocity in metres a second for each pixel the player dragged. */
	private static final float VELOCITY_SCALE = 1 / 8f;
	/**
	 * A marble slower than 0.1 metres a second counts as stopped in marblesAtRest.
	 */
	private static final float REST_SPEED = 0.1f;
	private static final float DEFAULT_DAMPING = 0.6f;
	/**
	 * Milliseconds spent in GAME_OVER before LEAVE_GAME. In multiplayer, leaving also waits for
	 * the winners packet.
	 */
	private static final long GAME_OVER_DELAY = 2000;

	/**
	 * Set by every constructor call, so getShared returns the game made last.
	 */
	private static CestosGame shared;
	public static Font font;
	public static final List<Packet> waitingPackets = new LinkedList<Packet>();
	public static GameMenu menu;

	protected Eggine egg = Eggine.getShared();
	protected CestosManager cm = CestosManager.getShared();
	public World world;

	protected Marble[][] mMarbles;
	protected int mNumMarbles, mNumPlayers, mPlayerNum;
	protected CestosUser[] mPlayers;
	protected int mTurn = 1;
	protected int mMode = Mode.GAME_START, mPrevMode = Mode.GAME_START;
	protected int mStepsTaken, mTotalStepsTaken;
	protected boolean showTurns = false;
	protected Winner[] winnerList;
	protected long timerStarted;
	protected Sprite timerBar;
	/**
	 * Seeded per instance, so its numbers differ between clients; here it only picks a blastmark
	 * texture.
	 */
	protected Random unsyncedRand = new Random();

	/**
	 * A set, so a sprite queued twice is destroyed once; insertion order keeps destruction in a
	 * fixed order.
	 */
	private final LinkedHashSet<Box2dSprite> toDestroy = new LinkedHashSet<Box2dSprite>();
	/**
	 * Reused by syncMarbles so that getBodies doesn't allocate a new Array each step.
	 */
	private final Array<Body> bodies = new Array<Body>();
	private Marble selected;
	/**
	 * Applied to every marble in init, and to living ones by setDamping.
	 */
	private float damping = DEFAULT_DAMPING;

	public CestosGame() {
		shared = this;
	}

	public static CestosGame getShared() {
		return shared;
	}

	/**
	 * Gives each player its index, revives it and creates a Winner entry for it. The entry whose
	 * id matches the local user also sets mPlayerNum; when none matches, mPlayerNum keeps its
	 * earlier value.
	 */
	public void setPlayers(Context context, CestosUser[] players) {
		mPlayers = players;
		mNumPlayers = players.length;
		winnerList = new Winner[mNumPlayers];
		for (int i = 0; i < mNumPlayers; i++) {
			players[i].playerNum = i;
			players[i].dead = false;
			if (cm.user != null && players[i].id == cm.user.id) {
				mPlayerNum = i;
				cm.user.playerNum = i;
			}
			winnerList[i] = new Winner();
			winnerList[i].userId = players[i].id;
		}
	}

	public void init() {
		// Zero gravity: marbles slow down only through linear damping.
		world = new World(new Vector2(0, 0), true);
		world.setContactListener(this);
		BodyDef wallDef = new BodyDef();
		Body walls = world.createBody(wallDef);
		// The walls enclose 480/32 = 15 by 320/32 = 10 metres. Restitution 1 makes marbles bounce
		// off them without losing speed.
		float w = FIELD_WIDTH / PIXELS_PER_METRE, h = FIELD_HEIGHT / PIXELS_PER_METRE;
		float[][] edges = {{0, 0, w, 0}, {w, 0, w, h}, {w, h, 0, h}, {0, h, 0, 0}};
		for (float[] e : edges) {
			EdgeShape edge = new EdgeShape();
			edge.set(e[0], e[1], e[2], e[3]);
			walls.createFixture(edge, 0).setRestitution(1f);
			// The shape is copied into the fixture, so it can be disposed at once.
			edge.dispose();
		}

		egg.inputHandler = this;
		font = egg.createFont(Conf.FONT_NAME);

		// spawnMarbles is a hook, and a subclass must fill mMarbles here because the loop below
		// and every turn read it.
		spawnMarbles();
		for (Marble[] row : mMarbles)
			for (Marble m : row) {
				m.body.setLinearDamping(damping);
				egg.addSprite(m, 5);
			}
		// Places the sprites at their bodies before the first frame.
		syncMarbles();

		timerBar = new Sprite(Conf.WORLD_OFFSET, 4, Textures.get("timer_bar.png"));
		timerBar.setAnchor(new Point(0f, 0.5f));
		egg.addSprite(timerBar, 7);

		preInit();

		// Enters ORDERS from GAME_START and shows aiming arrows on the local player's marbles
		// only.
		startMode(Mode.ORDERS);
		for (Marble m : mMarbles[mPlayerNum])
			m.startArrow();
	}

	public void update() {
		preUpdate();
		if (mMode == Mode.RUNNING) {
			// A fixed step of 1/60 s with 8 velocity and 3 position iterations, independent of
			// frame time.
			world.step(1 / 60f, 8, 3);
			// Bodies queued by contact callbacks during the step are removed before syncing, so no
			// destroyed body is drawn.
			destroyQueued();
			syncMarbles();
			mStepsTaken++;
			mTotalStepsTaken++;
			// The mode is checked again because a contact hook may have changed it during the
			// step.
			if (mMode == Mode.RUNNING && marblesAtRest() && canEndRunning())
				endRunning();
		} else if (mMode == Mode.GAME_OVER) {
			// A single-player menu needs no winners packet. In both cases, leaving also waits
			// until GAME_OVER_DELAY has passed since GAME_OVER began: a packet arriving 500 ms in
			// still waits for 2000 ms, while one arriving at 3000 ms leaves on that update.
			boolean haveWinners = !(menu instanceof MultiplayerGameMenu) || ((MultiplayerGameMenu) menu).gotWinnersPacket;
			if (haveWinners && System.currentTimeMillis() - timerStarted > GAME_OVER_DELAY)
				startMode(Mode.LEAVE_GAME);
		}
		// Catches sprites queued by preUpdate or while in modes that don't step.
		destroyQueued();
		postUpdate();
	}

	/** Draws every marble with a body in the world, the players' and any a game adds, where its body is. */
	private void syncMarbles() {
		world.getBodies(bodies);
		for (Body b : bodies)
			if (b.getUserData() instanceof Marble) {
				Marble m = (Marble) b.getUserData();
				// A dead marble is no longer moved but is still updated.
				if (!m.dead) {
					Vector2 p = b.getPosition();
					m.moveTo(p.x * PIXELS_PER_METRE + Conf.WORLD_OFFSET, p.y * PIXELS_PER_METRE);
				}
				m.update();
			}
	}

	private boolean marblesAtRest() {
		// Dead marbles are skipped, so a killed marble that is still sliding doesn't hold the turn
		// open.
		for (Marble[] row : mMarbles)
			for (Marble m : row)
				if (!m.dead && m.body.getLinearVelocity().len() >= REST_SPEED)
					return false;
		return true;
	}

	private void endRunning() {
		for (Marble[] row : mMarbles)
			for (Marble m : row)
				if (!m.dead) {
					// Whatever speed is left below REST_SPEED is zeroed on the body and on the
					// marble's own vector, so the next turn starts from rest.
					m.body.setLinearVelocity(0, 0);
					m.v.x = m.v.y = 0;
					m.v.getMag();
				}
		// A player whose marbles are all gone is out of the game.
		for (CestosUser cu : mPlayers) {
			boolean allDead = true;
			for (Marble m : mMarbles[cu.playerNum])
				allDead &= m.dead;
			if (allDead)
				markPlayerDead(cu);
		}
		// Leaves RUNNING here rather than through startMode, because the next mode depends on
		// shouldEndGame, which is asked after achievements are given.
		leaveMode();
		giveAchievements();
		if (shouldEndGame()) {
			enterMode(Mode.GAME_OVER);
		} else {
			// mTurn starts at 1 and grows only when the game goes on.
			mTurn++;
			enterMode(Mode.ORDERS);
		}
	}

	private void destroyQueued() {
		// Box2D forbids destroying bodies while the world is locked (inside a step or a callback),
		// so the queue waits for a later call.
		if (world.isLocked())
			return;
		// A sprite without a body is dropped from the queue without a destroy call.
		for (Box2dSprite s : toDestroy)
			if (s.body != null)
				world.destroyBody(s.body);
		toDestroy.clear();
	}

	protected void startMode(int mode) {
		leaveMode();
		enterMode(mode);
	}

	private void leaveMode() {
		mPrevMode = mMode;
		preEndMode();
		// The waiting indicator is hidden whenever WAITING ends, whatever mode comes next.
		if (mPrevMode == Mode.WAITING)
			menu.showWaiting(false);
		postEndMode();
	}

	private void enterMode(int mode) {
		mMode = mode;
		preStartMode();
		switch (mode) {
			case Mode.ORDERS:
				// ORDERS restarts the turn timer, refills the timer bar to full scale and resets
				// the step count.
				timerStarted = System.currentTimeMillis();
				timerBar.scale(1, 1);
				mStepsTaken = 0;
				if (showTurns)
					menu.setTurnsText("Turn " + mTurn);
				break;
			case Mode.WAITING:
				timerStarted = System.currentTimeMillis();
				menu.showWaiting(true);
				break;
			case Mode.RUNNING:
				mStepsTaken = 0;
				break;
			case Mode.GAME_OVER:
				timerStarted = System.currentTimeMillis();
				// Achievements are given before winners are read; getWinners may return null, in
				// which case no PacketWinner is sent.
				giveAchievements();
				Winner[] winners = getWinners();
				if (winners != null)
					cm.sendPacket(new PacketWinner(winners));
				break;
			case Mode.LEAVE_GAME:
				menu.leaveGame();
				break;
		}
		postStartMode();
	}

	private void giveAchievements() {
		preGiveAchievements();
		_giveAchievements();
	}

	/**
	 * Guarded so that losing the connection while already leaving doesn't run LEAVE_GAME again.
	 */
	public void connectionLost() {
		if (mMode != Mode.LEAVE_GAME)
			startMode(Mode.LEAVE_GAME);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			menu.leaveGame();
			return true;
		}
		return false;
	}

	public void spawnMarbles() {
	}

	public Texture getPlayerTexture(int player) {
		return Textures.get(mPlayers[player].getMarbleColor() + ".png");
	}

	/** Destroys the sprite's body after the current physics step; safe inside contact callbacks. */
	public void destroy(Box2dSprite sprite) {
		toDestroy.add(sprite);
	}

	public void handlePacket(Packet packet) {
	}

	protected Texture getRandomBlastmark() {
		// nextInt(3) picks blastmark0.png, blastmark1.png or blastmark2.png.
		return Textures.get("blastmark" + unsyncedRand.nextInt(3) + ".png");
	}

	protected void setScores(int[] scores) {
		StringBuilder s = new StringBuilder();
		// Stops at the shorter of scores and players, with three spaces between entries, e.g. "A:
		// 3   B: 5".
		for (int i = 0; i < scores.length && i < mNumPlayers; i++)
			s.append(i > 0 ? "   " : "").append(mPlayers[i].username).append(": ").append(scores[i]);
		menu.setScoresText(s.toString());
	}

	protected int getNumAlive() {
		int alive = 0;
		for (CestosUser cu : mPlayers)
			if (!cu.dead)
				alive++;
		return alive;
	}

	protected void markPlayerDead(CestosUser cu) {
		// Players already dead are skipped, so PLAYER_DIED is sent once per player.
		if (cu.dead)
			return;
		cu.dead = true;
		for (Marble m : mMarbles[cu.playerNum])
			m.kill();
		cm.sendPacket(new PacketGameEvent(PacketGameEvent.PLAYER_DIED, cu.id));
		playerDied(cu);
	}

	protected void checkForWinLose() {
		// Only acts while the game is running, so GAME_OVER is not entered twice.
		if (mMode != Mode.GAME_OVER && mMode != Mode.LEAVE_GAME && shouldEndGame())
			startMode(Mode.GAME_OVER);
	}

	protected void loadMoves(Move[][] moves) {
		// Moves are indexed by player, then marble. Rows or entries beyond the players or marbles
		// are ignored, as are null rows, null moves and dead marbles.
		for (int p = 0; p < moves.length && p < mNumPlayers; p++) {
			if (moves[p] == null)
				continue;
			for (int i = 0; i < moves[p].length && i < mNumMarbles; i++) {
				Marble m = mMarbles[p][i];
				if (m.dead || moves[p][i] == null)
					continue;
				m.loadMove(moves[p][i]);
				// The dragged vector is scaled by 1/8, so a 40-pixel drag gives 5 metres a second.
				m.body.setLinearVelocity(m.v.x * VELOCITY_SCALE, m.v.y * VELOCITY_SCALE);
			}
		}
		// Arrows are cleared on every marble, moved or not, before RUNNING starts.
		for (Marble[] row : mMarbles)
			for (Marble m : row)
				m.clearVelocityArrow();
		startMode(Mode.RUNNING);
	}

	protected void submitMoves() {
		// Ignored outside ORDERS, so a second double tap doesn't submit twice.
		if (mMode != Mode.ORDERS)
			return;
		// Drops the marble being dragged, so later touch moves can't change submitted velocities.
		selected = null;
		startMode(Mode.WAITING);
		// The hook runs after WAITING has been entered.
		_submitMoves();
	}

	protected void setDamping(float damping) {
		this.damping = damping;
		for (Marble[] row : mMarbles)
			for (Marble m : row)
				if (!m.dead)
					m.body.setLinearDamping(damping);
	}

	protected void l(String msg) {
		Log.d(TAG, msg);
	}

	// ~~~ Hooks ~~~ //

	protected abstract void _submitMoves();

	protected abstract void _giveAchievements();

	protected void preInit() {
	}

	protected void preStartMode() {
	}

	protected void postStartMode() {
	}

	protected void preEndMode() {
	}

	protected void postEndMode() {
	}

	protected void preUpdate() {
	}

	protected void postUpdate() {
	}

	/** Returns true when the contact was handled. */
	protected boolean preBeginContact(Body b1, Body b2, Vector2 point, Vector2 normal) {
		return false;
	}

	/** Asked once the marbles have come to rest; false keeps the turn running. */
	protected boolean canEndRunning() {
		return true;
	}

	protected abstract boolean shouldEndGame();

	protected abstract Winner[] getWinners();

	protected void playerDied(CestosUser cu) {
		// The place is the number of players still alive after this death: with four players, the
		// first to die gets 3 and the next gets 2.
		winnerList[cu.playerNum].place = getNumAlive();
	}

	public void preGiveAchievements() {
	}

	// ~~~ Box2D contacts ~~~ //

	@Override
	public void beginContact(Contact contact) {
		WorldManifold wm = contact.getWorldManifold();
		// Takes the first contact point, or (0,0) when there is none. Both vectors are copied into
		// new Vector2 objects before being passed on.
		Vector2 point = wm.getNumberOfContactPoints() > 0 ? new Vector2(wm.getPoints()[0]) : new Vector2();
		// The return value of preBeginContact is not used here.
		preBeginContact(contact.getFixtureA().getBody(), contact.getFixtureB().getBody(), point, new Vector2(wm.getNormal()));
	}

	@Override
	public void endContact(Contact contact) {
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}

	// ~~~ Touch input: tap an own marble, drag to aim, a second finger submits ~~~ //

	@Override
	public void onTouchDown(int x, int y) {
		// Every touch is reported to a multiplayer menu, even outside ORDERS.
		if (menu instanceof MultiplayerGameMenu)
			((MultiplayerGameMenu) menu).gameTouched();
		if (mMode != Mode.ORDERS || mPlayers[mPlayerNum].dead)
			return;
		selected = null;
		for (Marble m : mMarbles[mPlayerNum]) {
			float dx = x - m.position.x, dy = y - m.position.y;
			// The hit test allows twice the radius (4r² squared), and when several marbles are in
			// reach, the last in the array wins.
			if (!m.dead && dx * dx + dy * dy <= 4 * m.radius * m.radius)
				selected = m;
		}
	}

	@Override
	public void onTouchMove(int x, int y) {
		// The velocity is the vector from the marble's centre to the finger, in pixels; loadMoves
		// scales it later.
		if (selected != null && mMode == Mode.ORDERS)
			selected.setVelocity(x - selected.position.x, y - selected.position.y);
	}

	@Override
	public void onTouchUp(int x, int y) {
		// The release point counts as a final move, then the selection ends.
		onTouchMove(x, y);
		selected = null;
	}

	@Override
	public void onDoubleTouch() {
		submitMoves();
	}
}
