/*
 * Drives the garage, results, message and map screens around a race, and saves the player's career
 * to a record store. The current screen is the byte screenState. changeState switches it,
 * setupScreen builds that screen's labels and menus, onKeyPressed routes keys by screen and popup
 * mode, adjustProgress advances time, and paintScene draws. State 1 hands input, updates and
 * drawing to GameState. All data is static and shared: part levels, budget, stage, owned cars and
 * best times pass between the screens and are written by saveGame and read back by loadGame. An
 * M3G World previews the selected car on screens 2 and 3, and a small message queue feeds popup
 * menu 1.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * A Page whose whole state lives in static fields, so every instance and caller shares one
 * session.
 */
public final class RaceSession extends Page {
	/**
	 * Race score: it raises the winner's prize in setupScreen and becomes maxScore when higher.
	 */
	public static int score = 0;

	/**
	 * Highest score seen at a race finish; persisted and cleared by resetScores.
	 */
	public static int maxScore;
	/**
	 * Only saved, loaded and cleared here.
	 */
	public static int totalScore;
	public static boolean dirty = false;
	/**
	 * Set by the first loadScene so later calls reuse the 3D scene; release clears it to force a
	 * rebuild.
	 */
	public static boolean initialized = false;

	/**
	 * Near and far planes passed to camera.setPerspective on every drawScene3D call.
	 */
	public static float nearClip = 5.0f;
	public static float farClip = 500.0f;

	/**
	 * One loaded model per car, indexed by selectedCar; filled from resources 50 to 53 in
	 * loadScene.
	 */
	public static TrackData[] carParts;
	public static World world;
	public static Camera camera;
	/**
	 * Everything returned by loading resource 55; loadScene scans it for the World.
	 */
	public static Object3D[] loadedObjects;
	/**
	 * Node 102 of the world, hidden; its translation is the point where every car model is
	 * attached.
	 */
	private static Mesh shadowMesh;
	/**
	 * Node 101, turned about the z axis by applyOrientation together with the selected car.
	 */
	private static Mesh carMesh;
	/**
	 * Node 105, scaled to 1/16 and shown, turned with the car, only while the selected car is not
	 * owned.
	 */
	private static Mesh wheelMesh;

	/**
	 * Preview angle in degrees; it grows without wrapping and restarts at 180 on release and on
	 * scene load.
	 */
	private static float rotation = 0.0f;
	/**
	 * When true, adjustProgress and paintScene return at once; loadScene clears it.
	 */
	private static boolean paused = false;

	/**
	 * Twelve entries, written as 48 bytes by saveGame; resetScores zeroes them.
	 */
	public static int[] bestTimes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * One target time (ms) per track, shown on the race HUD.
	 */
	public static int[] targetTimes = { 75000, 82500, 74500, 48500, 105500, 70000, 76000, 72500, 48500, 71500, 70500, 106500 };

	/**
	 * Money given to a new session by resetSession.
	 */
	public static final int startingBudget = 200;

	/**
	 * Screen id: 0 while a non-animated change is pending, 1 race, 2 part upgrades, 3 car choice,
	 * 4 list of the track's menuLayout rows, 5 results, 6 queued track messages, 7 end messages, 8
	 * map.
	 */
	public static byte screenState = 0;

	/**
	 * Target of a non-animated changeState, stored while screenState is held at 0; forceImmediate
	 * resets it.
	 */
	public static byte pendingState = 0;

	public static byte previousState = 0;

	/**
	 * Race mode: 0 advances the career on a win, 1 pays half prizes and ends at state 0, 2 runs
	 * two timed attempts compared through playerTimes.
	 */
	public static byte subMode = 0;

	/**
	 * Times of the two subMode 2 attempts; -1 marks an attempt not yet recorded.
	 */
	public static int[] playerTimes = { 0, 0 };


	/**
	 * Sprite per digit value, indexed by drawNumber with digits 0 to 9.
	 */
	private static final short[] digitGlyphs = { 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80 };
	/**
	 * 10^n at index n; drawNumber reads index digits-1, so at most ten digits.
	 */
	private static final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	/**
	 * Career position; a subMode 0 win raises it and copies it to GameState.trackIndex. It is
	 * saved as one byte.
	 */
	public static int stage = 0;

	/**
	 * Minutes, seconds and hundredths written by splitTime.
	 */
	public static int[] timeParts = { 0, 0, 0 };

	/**
	 * Number of cars passed to recordFinishTimes.
	 */
	private static int opponentCount = 0;


	/**
	 * Eight tiles for drawPanel: 0 top, 1 bottom, 2 left, 3 right, 4 to 7 the corners.
	 */
	public static final short[] frameTiles = { 25, 22, 23, 24, 26, 27, 20, 21 };
	/**
	 * Same layout as frameTiles, used for the player's row and the selected part tab.
	 */
	public static final short[] altFrameTiles = { 33, 30, 31, 32, 34, 35, 28, 29 };

	/**
	 * Name text for each of the four cars, shown when the car is owned.
	 */
	private static final short[] carNames = { 49, 50, 48, 166 };

	/**
	 * drawMapScreen indexes trackTiles by trackIndex and laneTiles by every stage below the
	 * current one, so both need rows for those indices.
	 */
	private static short[][] trackTiles = null;
	private static short[][] laneTiles = null;

	public static short[] tileSetA = null;
	public static short[] tileSetB = null;

	static {
		tileSetA = new short[] { 171, 172, 173, 174 };
		tileSetB = new short[] { 175, 176, 177, 178, 179 };
	}

	/**
	 * One tab icon per part; its length also sets where selectedPart wraps.
	 */
	public static final short[] tabIcons = { 160, 162, 164, 166 };

	/**
	 * Used in place of tabIcons for the selected part when non-null.
	 */
	public static final short[] selectedTabIcons = { 161, 163, 165, 167 };

	/**
	 * When non-null, moveSelection narrows the part label and drawMessage draws a larger marker
	 * with these icons.
	 */
	public static final short[] hoverTabIcons = { 156, 157, 158, 159 };

	/**
	 * Lets text 168 be queued once, on the first lost race after stage 0.
	 */
	public static boolean showHint = true;

	/**
	 * Raised by state changes and resetSession, lowered when setupScreen completes.
	 */
	public static boolean needsRelayout = true;

	/**
	 * Milliseconds since the last setupScreen; bit 9 makes the map's last tile blink in 512 ms
	 * halves.
	 */
	public static int frameCounter = 0;

	/**
	 * Money: prizes are added in setupScreen and upgrade costs taken in confirmUpgrade.
	 */
	private static int budget;

	/**
	 * Part levels kept for each car: copied from currentParts when the last stage is won or a
	 * subMode 2 screen 3 opens, and loaded back by applyPartChoice(false).
	 */
	private static byte[][] savedParts = new byte[4][4];

	/**
	 * Levels 0 to 4 of the four parts of the active car; index 3 sets the model's tuning and adds
	 * 5 percent per level to a win payout.
	 */
	public static byte[] currentParts = new byte[4];

	/**
	 * Part levels from before a subMode 2 choice; -1 means no backup.
	 */
	private static byte[] backupParts = { -1, -1, -1, -1 };

	/**
	 * Per part, true when an upgrade may be bought: buying clears it and finishing a race sets all
	 * of them, so each part gains at most one level per race.
	 */
	private static boolean[] partDone = new boolean[4];

	/**
	 * Starting part levels for each of the four cars, used when applyPartChoice takes the
	 * defaults.
	 */
	private static byte[][] defaultParts = {

		new byte[] { 0, 0, 1, 0 }, new byte[] { 0, 1, 0, 0 }, new byte[] { 0, 0, 0, 0 }, new byte[] { 1, 1, 1, 0 } };

	/**
	 * Name text of each part, at the head of the screen 2 label.
	 */
	private static final short[] partNames = { 69, 70, 71, 72 };

	/**
	 * Price text per part and current level, formatted with the cost in showUpgradeDialog.
	 */
	private static final short[][] priceLabels = { { 51, 52, 53, 54 }, { 55, 56, 57, 58 }, { 59, 60, 61, 62 }, { 63, 64, 65, 66 } };

	/**
	 * Cost to raise part i from level j to j+1; a part at level 4 has no entry and cannot be
	 * raised.
	 */
	private static final int[][] partCosts = { { 8000, 20000, 30000, 45000 }, { 3000, 6000, 12000, 24000 }, { 5000, 8000, 12000, 24000 },
			{ 3000, 6000, 12000, 24000 } };

	/**
	 * Prize base per tier of four tracks, indexed by trackIndex / 4, so tracks 0 to 11.
	 */
	public static final short[] basePrices = { 3000, 4500, 8000 };

	/**
	 * Percent of the base paid to finishing rows 0 to 3.
	 */
	public static final byte[] payoutPercents = { 100, 50, 25, 0 };

	/**
	 * Title per state, indexed by screenState - 2; states 6 and 8 take their titles elsewhere.
	 */
	private static final short[] screenTitles = { 41, 77, 79, 80, 81, 84 };

	/**
	 * Per track, the itemInfo rows listed on screen 4 and timed on screen 5; the results add one
	 * row for the player, and opponentTimes must hold as many entries as the track's row.
	 */
	public static byte[][] menuLayout = { { 0 }, { 1, 0 }, { 2, 1, 0 }, { 3 }, { 4 }, { 5, 4 }, { 6, 5, 4 }, { 7 }, { 8 }, { 9, 8 }, { 10, 9, 8 },
			{ 11 } };

	/**
	 * Rows of {name text, second text or -1, icon}; enqueue takes its row index as the speaker of
	 * a message.
	 */
	private static final short[][] itemInfo = { { 91, 109, 85 }, { 92, 110, 88 }, { 93, 111, 95 }, { 94, 137, 94 }, { 95, 117, 96 }, { 96, 118, 89 },
			{ 97, 119, 91 }, { 98, 138, 90 }, { 99, 128, 98 }, { 100, 131, 97 }, { 101, 132, 92 }, { 102, 139, 93 }, { 90, -1, 84 }, { 103, -1, 87 },
			{ 104, -1, 86 }, { 89, -1, 99 } };

	/**
	 * Messages queued on entering state 7, with speakers parallel in endMessageSpeakers.
	 */
	public static final short[] endMessages = { 140, 141 };

	public static final byte[] endMessageSpeakers = { 12, 15 };

	/**
	 * Parallel to trackMessageSpeakers, which must have the same length in each row.
	 */
	public static final short[][] trackMessages = {

			{ 108 },

			new short[] {}, new short[] {},

			{ 112 },

			{ 113, 114, 115, 116 },

			new short[] {}, new short[] {},

			{ 120, 121, 122 },

			{ 125, 126, 127 },

			{ 129, 130 },

			new short[] {},

			{ 133, 134, 135, 136 } };

	/**
	 * Values are itemInfo row indices passed to enqueue as speakers.
	 */
	public static final byte[][] trackMessageSpeakers = {

			{ 12 },

			new byte[] {}, new byte[] {},

			{ 3 },

			{ 12, 13, 15, 12 },

			new byte[] {}, new byte[] {},

			{ 12, 12, 15 },

			{ 12, 14, 12 },

			{ 12, 15 },

			new byte[] {},

			{ 11, 15, 11, 15 }

	};

	/**
	 * Title for state 6, indexed by trackIndex / 4.
	 */
	private static final short[] tierTitles = { 81, 82, 83 };

	/**
	 * Size of itemLabels per state, indexed by screenState - 2; state 8 gets none.
	 */
	private static final byte[] lineCounts = { 2, 2, 2, 2, 2, 2, 0 };

	/**
	 * Finish time per car, in the order given to recordFinishTimes; results map entry i to
	 * menuLayout row i.
	 */
	private static int[] opponentTimes = new int[4];

	/**
	 * Player finish time copied by recordFinishTimes for the results screen.
	 */
	public static int playerTime;

	/**
	 * Active car, 0 to 3, wrapping when browsed.
	 */
	public static byte selectedCar = 0;

	/**
	 * Car in use before subMode 2 browsing began, or -1; saveGame stores it in preference to
	 * selectedCar.
	 */
	public static byte savedCar = -1;

	/**
	 * Part 0 to 3 shown on screen 2.
	 */
	private static byte selectedPart = 0;

	/**
	 * Car 3 starts locked and is unlocked by winning the final stage; clearSavedParts locks it
	 * again.
	 */
	public static boolean[] carOwned = { true, true, true, false };

	/**
	 * Popup state: 0 none, 1 a message or notice closed by confirm, 2 a choice whose answers are
	 * items 2 and 3 of menus[1].
	 */
	private static byte menuMode = 0;

	/**
	 * Frame style per row of menus[0]: 1 frameTiles, 2 altFrameTiles, others no frame.
	 */
	private static byte[] itemModes = null;

	/**
	 * Height from header to footer less two pads; showMenu caps menu heights to it.
	 */
	private static int listHeight = 0;

	/**
	 * Horizontal offset of the screen 3 header sprite, centred at scrollX + 64.
	 */
	private static int scrollX = 0;

	/**
	 * Clip saved at the start of drawPanel; clipTo intersects with it and drawPanel restores it.
	 */
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipW = 0;
	private static int clipH = 0;

	/**
	 * Height of the part bar panel; moveSelection shrinks it so the panel and item text fit above
	 * the footer.
	 */
	private static int panelY = 0;

	private static int panelWidth = 0;

	/**
	 * Height of the title bar, the title label height but at least 19 pixels.
	 */
	private static int headerHeight = 0;

	/**
	 * Whether drawMessage draws the part marker; moveSelection decides it from the available room.
	 */
	private static boolean showDetail = false;

	/**
	 * One-shot scroll request consumed by the next tick: 1 selects the previous item, -1 the next.
	 */
	private static byte scrollDir = 0;

	/**
	 * Pixel gap around menus, set to 4 by setupScreen.
	 */
	private static int pad = 0;

	private static TextLabel titleLabel = null;

	/**
	 * Only entry 0 is drawn: the part or car text below the preview.
	 */
	public static TextLabel[] itemLabels = null;

	/**
	 * Slot 0 is the left button text and slot 1 the right; getFooterY measures slot 1.
	 */
	public static TextLabel[] buttonLabels = null;

	/**
	 * Index 0 is the screen's list and index 1 the popup.
	 */
	private static Menu[] menus = new Menu[2];

	/**
	 * Queue of up to five messages as parallel arrays: text id, icon and speaker row.
	 */
	public static short[] queueText = new short[6];
	public static short[] queueIcon = new short[6];
	public static short[] queueIndex = new short[6];
	public static byte queueSize = 0;

	static {
		menus[0] = new Menu();
		menus[1] = new Menu();
	}

	/**
	 * Drops the 3D scene so the next loadScene reloads it, and resets the angle to 180.
	 */
	public static void release() {
		world = null;
		shadowMesh = null;
		carMesh = null;
		carParts = null;
		camera = null;
		wheelMesh = null;
		loadedObjects = null;
		initialized = false;
		resetRotation();
	}

	private static void resetRotation() {
		rotation = 180.0f;
	}

	/**
	 * Copies each car's finish time so the results screen can rank them by time.
	 */
	public static void recordFinishTimes(TrackData[] cars) {
		opponentCount = cars.length;
		opponentTimes = new int[opponentCount];
		// playerTime holds the player's finish time, which setupScreen later uses as the
		// player's row time.
		playerTime = GameState.playerCar.finishTime;

		for (int i = 0; i < opponentTimes.length; i++) {
			opponentTimes[i] = cars[i].finishTime;

			if (opponentTimes[i] == -1) {
				// estimate the missing time from the progress relative to the player
				float relativeProgress = cars[i].progress / GameState.playerCar.progress;
				// Scales the player's time by relative progress. Example: player 60000 ms at
				// progress 1.0 and the car at 0.5 give 120000 ms. Zero car progress yields
				// Infinity, which the int cast turns into Integer.MAX_VALUE, so that entry sorts
				// last.
				opponentTimes[i] = (int) (GameState.playerCar.finishTime / relativeProgress);
			}

		}

	}

	public void onKeyChar(int keyCode, int modifiers, char ch) {
		super.onKeyChar(keyCode, modifiers, ch);
	}

	/**
	 * Marks only the model at index as highlighted; a call before the models exist does nothing.
	 */
	private static void highlightPart(int index) {
		if (carParts == null) {
			return;
		}

		for (int i = 0; i < carParts.length; i++) {
			if (index == i) {
				carParts[i].setHighlighted(true);

			} else
				carParts[i].setHighlighted(false);
		}

	}

	/**
	 * step is the frame time in seconds, so the car turns 40 degrees per second: at 20 frames per
	 * second step is 0.05 and the angle grows by 2. The clamp caps one step at 180 degrees.
	 */
	private void updateRotation(float step) {
		float angle = MathUtil.clamp(40.0f * step, 0, 180);
		rotation += angle;

		applyOrientation();
		// The wheel mesh is shown only for a locked car.
		setWheelVisible(!carOwned[selectedCar]);

	}

	/**
	 * Applies the shared angle to the selected model and the mesh, and to the wheel when the car
	 * is locked.
	 */
	private static void applyOrientation() {
		if (carParts == null || carMesh == null || carOwned == null || wheelMesh == null) {
			return;
		}

		carParts[selectedCar].setRotation(rotation);
		carMesh.setOrientation(rotation, 0.0f, 0.0f, 1.0f);

		if (!carOwned[selectedCar]) {
			wheelMesh.setOrientation(rotation, 0.0f, 0.0f, 1.0f);
		}

	}

	/**
	 * Builds the preview once, loading the world, finding its nodes by id and attaching all four
	 * car models; later calls only refresh highlight and angle.
	 */
	private void loadScene() {
		if (initialized) {
			highlightPart(selectedCar);
			applyOrientation();
			return;
		}

		initialized = true;

		try {
			paused = false;
			float[] origin;

			if (carParts == null) {
				carParts = new TrackData[4];
			}

			loadedObjects = null;
			// GameState is reset before the resource is loaded.
			GameState.reset();

			loadedObjects = SpriteRenderer.loadResource(55);

			Object3D foundWorld = null;
			Object3D foundCamera = null;

			for (int i = 0; i < loadedObjects.length; i++) {
				// The scan stops at the first World; a camera seen earlier is replaced by the
				// lookup of node 104 below.
				if ((foundWorld = ((loadedObjects[i] instanceof World) ? loadedObjects[i] : null)) != null) {
					world = (World) foundWorld;
					break;
				}
				if ((foundCamera = ((loadedObjects[i]) instanceof Camera) ? loadedObjects[i] : foundCamera) != null) {
					camera = (Camera) foundCamera;
				}
			}

			camera = (Camera) world.find(104);
			shadowMesh = (Mesh) world.find(102);
			shadowMesh.setRenderingEnable(false);
			carMesh = (Mesh) world.find(101);

			wheelMesh = (Mesh) world.find(105);
			wheelMesh.setRenderingEnable(false);
			wheelMesh.scale(0.0625f, 0.0625f, 0.0625f);

			carMesh.setRenderingEnable(true);
			// MathUtil.tempVector is shared scratch space; getTranslation fills it, and it must
			// hold the shadow position until the attach loop below has used it.
			origin = MathUtil.tempVector;

			shadowMesh.getTranslation(origin);

			for (int i = 0; i < carParts.length; i++) {
				carParts[i] = new TrackData();
			}

			carParts[0].load(50, -1, false);
			carParts[1].load(51, -1, false);
			carParts[2].load(52, -1, false);
			carParts[3].load(53, -1, false);

			for (int i = 0; i < carParts.length; i++) {
				carParts[i].attach(origin, 0.0f, world);

				// Screen 3 shows every car with its own saved tuning; other screens apply the live
				// tuning to the selected car only.
				if (screenState == 3) {
					carParts[i].setTuning(savedParts[i][3]);
				}
			}

			if (screenState != 3) {
				carParts[selectedCar].setTuning(currentParts[3]);
			}

			highlightPart(selectedCar);
			rotation = 180.0f;
			GameState.configureWorld(world, GameState.backgroundColor);

		}

		catch (Exception e) {
			// Any failure, such as a missing node or no World, ends setup here while initialized
			// stays true, so the scene is not retried until release.
			return;
		}

	}

	private static void setWheelVisible(boolean flag) {
		if (wheelMesh == null) {
			return;
		}
		wheelMesh.setRenderingEnable(flag);
	}

	/**
	 * Draws value with exactly digits digits, zero padded, from the highest power down, advancing
	 * x by each glyph's width. Example: 205 with 3 digits gives 2, then 0, then 5.
	 */
	private static void drawNumber(int x, int y, int value, int digits, short[] glyphs, Graphics g) {
		while (--digits >= 0) {
			int dp = powersOfTen[digits];
			int dig = (value / dp);
			value = value - dig * dp;

			SpriteRenderer.drawSprite(x, y, glyphs[dig], g);
			x = x + SpriteRenderer.getSpriteWidth(glyphs[dig], 0);
		}

	}

	/**
	 * Splits milliseconds into minutes, seconds and hundredths: 83456 gives 1, 23 and 45.
	 */
	public static void splitTime(int total) {
		timeParts[0] = (total / 60000);
		total = total - timeParts[0] * 60000;
		timeParts[1] = total / 1000;
		timeParts[2] = (total - timeParts[1] * 1000) / 10;
	}

	/**
	 * An animated change sets screenState at once and posts event 8; otherwise screenState is held
	 * at 0 with the target in pendingState, the queue is flushed and event 16 posted.
	 * forceImmediate also clears the pending data, subMode, the queue and the level flag.
	 */
	public static final void changeState(byte targetState, boolean animate, boolean forceImmediate) {
		// Re-entering the current state is allowed only when animating and GameScreen is not
		// in mode 1 or 2; otherwise nothing happens.
		if (targetState != screenState) {
			menuMode = 0;

		} else if (animate && (GameScreen.instance.mode != 1 && GameScreen.instance.mode != 2))
			;
		else
			return;

		if (forceImmediate) {
			pendingState = 0;
			previousState = 0;
			needsRelayout = true;
			subMode = 0;
			flushQueue();
			GameScreen.levelInitialized = false;
		}

		if (animate) {
			screenState = targetState;
			GameMidlet.postEvent(8, null);

		} else {
			needsRelayout = true;
			previousState = screenState;
			pendingState = targetState;
			screenState = 0;
			flushQueue();

			GameMidlet.postEvent(16, null);
		}

	}

	/**
	 * Routes a key by popup mode first, then by screen. Confirm keys 5, 7 and 15, up keys 1 and
	 * 12, down keys 2 and 18.
	 */
	public final void onKeyPressed(int ch) {
		// Key 6 re-enters the current state, except in the race and on screens 4 and 8 without a
		// popup, where the cases below handle it.
		if ((screenState != 1) && (menuMode != 0 || ((screenState != 4) && (screenState != 8))) && (ch == 6)) {
			changeState(screenState, true, false);
			return;
		}

		if (screenState != 1 && menuMode == 1) {
			switch (ch) {
			case 5:
			case 7:
			case 15:
				// With menuMode 1 this only closes the popup; on screen 6 an empty queue then
				// leads to the upgrade screen.
				confirmUpgrade();

				if (screenState == 6) {
					if (queueSize == 0) {
						changeState((byte) 2, false, false);
					}
				}

			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 17:
			case 19:
			case 20:
			case 16:
			case 21:
			case 22:
			case 23:
			case 24:
			default:
				break;

			case 1:
			case 12:
				scrollDir = (byte) 1;
				break;

			case 2:
			case 18:
				scrollDir = (byte) -1;
			}

		} else if (menuMode == 2) {
			switch (ch) {
			case 1:
			case 12:
				// Keeps the highlight on items 2 and 3, the two answers, recolouring the one left.
				if (menus[1].selectedIndex == 3) {
					menus[1].getItem(3).setProperty(12, 10272511);
					menus[1].select(2);
				} else {
					scrollDir = (byte) 1;
				}
				break;

			case 2:
			case 18:
				if (menus[1].selectedIndex == 2) {
					menus[1].getItem(2).setProperty(12, 10272511);
					menus[1].select(3);
				}
				scrollDir = (byte) -1;
				break;

			case 5:
			case 7:
			case 15:
				if (screenState == 2) {
					confirmUpgrade();
				} else {
					// On screen 3 the choice is between defaults, item 2, and saved parts, item 3.
					applyPartChoice(menus[1].selectedIndex == 2);
				}
			case 3:
			case 4:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			default:
				break;
			}

		} else {
			switch (screenState) {
			case 1:
				if (ch == 6) {
					changeState(screenState, true, false);
				} else {
					GameState.keyPressed(ch);
				}
				break;
			case 2:
				switch (ch) {
				case 5:
					changeState((byte) 4, false, false);
					break;
				case 7:
				case 15:
					// A part already upgraded since the last race opens no dialog.
					if (partDone[selectedPart]) {
						showUpgradeDialog();
					}
				case 0:
				case 3:
				case 4:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				default:
					break;

				case 1:
				case 12:
					moveSelection(-1);
					break;

				case 2:
				case 18:
					moveSelection(1);
					break;
				}
				break;
			case 3:
				switch (ch) {
				case 1:
				case 12:
					moveSelection(-1);
					if (subMode == 0) {
						GameMidlet.postEvent(30, this);
					}
					break;
				case 2:
				case 18:
					moveSelection(1);
					if (subMode == 0) {
						GameMidlet.postEvent(30, this);
					}
					break;
				case 5:
				case 7:
				case 15:
					if (carOwned[selectedCar]) {
						// A saved set counts only if some part is above level 0.
						boolean hasSaved = false;

						for (int i = 0; i < savedParts[selectedCar].length; i++) {
							if (savedParts[selectedCar][i] > 0) {
								hasSaved = true;
								break;
							}

						}

						if (subMode == 0) {
							// The saved-or-default question is asked only when car 3 is unlocked
							// and this car has saved levels; otherwise subMode 0 takes defaults
							// and other modes take saved levels.
							if (carOwned[3] && hasSaved) {
								showMenu(1, new String[] { SpriteRenderer.getText(163), new String(" "), SpriteRenderer.getText(8), SpriteRenderer.getText(9) },
										new short[] { 84, -1, -1, -1 }, true, null, false, null, null, null, 2);
								menuMode = 2;

								return;
							} else {
								applyPartChoice(true);
							}
						} else
							applyPartChoice(false);
					} else {
						// A locked car only queues the notice 156.
						enqueue(156, 12);
					}
				case 0:
				case 3:
				case 4:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				default:
					break;
				}
				break;
			case 4:
			case 8:
				switch (ch) {
				case 6:
					if (screenState == 4) {
						changeState((byte) 2, false, false);
					} else {
						changeState((byte) 2, false, false);
					}
					break;
				case 5:
				case 7:
				case 15:
					if (screenState == 4) {
						changeState((byte) 1, false, false);
					}

					else {
						changeState((byte) 4, false, false);
					}
				case 0:
				case 3:
				case 4:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				default:
					break;

				case 1:
				case 12:
					scrollDir = (byte) 1;
					break;

				case 2:
				case 18:
					scrollDir = (byte) -1;
					break;
				}
				break;
			case 5:
			case 6:
			case 7:
				switch (ch) {
				case 5:
				case 7:
				case 15:
					if (screenState == 6) {
						changeState((byte) 2, false, false);
					} else if (screenState == 7) {
						changeState(screenState, true, false);
					} else {
						if (subMode != 2) {

							if (subMode == 0) {
								// setupScreen has already raised stage on a win, so stage equal to
								// levelIds.length means the final track was just won.
								if (GameState.finishPosition == 0) {

									if (stage < GameScreen.levelIds.length) {
										if (trackMessages[stage].length > 0) {
											changeState((byte) 6, false, false);
										} else {
											changeState((byte) 2, false, false);
										}

									} else {
										changeState((byte) 7, false, false);
									}

								} else {
									changeState((byte) 2, false, false);
								}

							} else {
								changeState((byte) 0, true, true);
							}

						} else {
							// The first subMode 2 attempt leads back to car choice for the second
							// run; the second ends the session.
							if (playerTimes[1] == -1) {
								changeState((byte) 3, false, false);
							} else
								changeState((byte) 0, true, true);

						}

					}

				case 0:
				case 3:
				case 4:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				default:
					break;

				case 1:
				case 12:
					scrollDir = (byte) 1;
					break;

				case 2:
				case 18:
					scrollDir = (byte) -1;
					break;
				}
			}
		}
	}

	/**
	 * Clamps the frame time to 1 to 200 ms so a stall cannot jump the preview or race too far.
	 */
	public final void adjustProgress(int elapsed) {
		if (paused) {
			return;
		}

		if (elapsed < 1) {
			elapsed = 1;
		}

		if (elapsed > 200) {
			elapsed = 200;
		}

		switch (screenState) {
		case 1:
			GameState.update(elapsed);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			tick(elapsed);
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the current screen, then the popup over any non-zero state.
	 */
	public final void paintScene(Graphics g) {
		if (paused) {
			return;
		}

		switch (screenState) {
		case 2:
			drawCarScreen(g);

			break;
		case 3:
			drawPartsScreen(g);

			break;
		case 4:
			drawListScreen(g);

			break;
		case 5:
			drawSplashScreen(g);

			break;
		case 7:
			drawBannerScreen(g);

			break;
		case 6:
			drawPlainScreen(g);

			break;
		case 8:
			drawMapScreen(g);

			break;
		case 1:
			GameState.render(g);
			break;
		case 0:
		}

		if ((screenState != 0) && (menuMode != 0)) {
			drawMenu(1, g);
		}

	}

	/**
	 * Starts a career: full budget, all parts at level 0 and buyable, car 0, first track.
	 */
	public static void resetSession() {
		budget = startingBudget;

		for (int i = 0; i < partDone.length; i++) {
			currentParts[i] = (byte) 0;
			partDone[i] = true;
		}

		selectedCar = (byte) 0;
		stage = 0;
		GameState.trackIndex = 0;
		needsRelayout = true;
	}

	/**
	 * Locks car 3 and zeroes every saved part level.
	 */
	public static void clearSavedParts() {
		carOwned[3] = false;
		for (int i = 0; i < savedParts.length; i++) {
			for (int j = 0; j < savedParts[i].length; j++) {
				savedParts[i][j] = 0;
			}
		}

	}

	public static void resetScores() {
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = 0;
		}

		maxScore = 0;
		totalScore = 0;
	}

	/**
	 * Reads four bytes big-endian, the inverse of writeInt.
	 */
	private static final int readInt(byte[] buf, int ofs) {
		return (buf[ofs] & 0xFF) << 24 | (buf[ofs + 1] & 0xFF) << 16 | (buf[ofs + 2] & 0xFF) << 8 | (buf[ofs + 3] & 0xFF);
	}

	/**
	 * Loads the car's default or saved levels into currentParts, then moves to the message screen,
	 * or in subMode 2 straight into the race.
	 */
	private void applyPartChoice(boolean useDefaults) {
		if (useDefaults) {

			for (int i = 0; i < currentParts.length; i++) {
				currentParts[i] = defaultParts[selectedCar][i];
			}

		} else {

			for (int i = 0; i < currentParts.length; i++) {
				if (subMode == 2) {
					// In subMode 2 the previous levels are kept so saveGame stores them instead of
					// the chosen set.
					backupParts[i] = currentParts[i];

				}
				currentParts[i] = savedParts[selectedCar][i];
			}

		}

		if (subMode != 2) {
			GameMidlet.postEvent(30, this);
			changeState((byte) 6, false, false);
		} else {
			GameScreen.levelInitialized = false;
			changeState((byte) 1, false, false);
		}

	}

	// Layout: flags, stage, car, budget, parts, saved parts, ownership, best times, scores
	public static void saveGame() {
		// Field order and sizes here must match loadGame byte for byte. The record uses 92 of the
		// 128 bytes: 4 flag bytes, 4 for budget, 8 for parts, 16 for saved parts, 4 for ownership,
		// 48 for bestTimes and 8 for the two scores.
		byte[] buffer = new byte[128];
		int offset = 0;

		buffer[offset++] = (byte) (GameScreen.hasSave ? 1 : 0);
		buffer[offset++] = (byte) (GameState.soundEnabled ? 1 : 0);
		buffer[offset++] = (byte) stage;
		// A car remembered from subMode 2 browsing is saved instead of the one just chosen.
		buffer[offset++] = (byte) ((savedCar > -1) ? savedCar : selectedCar);

		offset = writeInt(buffer, offset, budget);

		for (int i = 0; i < currentParts.length; i++) {
			// A backup of -1 means there is none, as at the start and after loadGame, so the live
			// part level is written. A backup exists only after applyPartChoice ran in subMode 2, and
			// then the pre-choice levels are saved instead.
			buffer[offset++] = (backupParts[i] > -1) ? backupParts[i] : currentParts[i];
			buffer[offset++] = (byte) (partDone[i] ? 1 : 0);
		}

		for (int i = 0; i < savedParts.length; i++) {
			for (int j = 0; j < savedParts[i].length; j++) {
				buffer[offset++] = savedParts[i][j];
			}

		}

		for (int i = 0; i < carOwned.length; i++) {
			buffer[offset++] = (byte) (carOwned[i] ? 1 : 0);
		}

		for (int i = 0; i < bestTimes.length; i++) {
			offset = writeInt(buffer, offset, bestTimes[i]);
		}

		offset = writeInt(buffer, offset, maxScore);
		offset = writeInt(buffer, offset, totalScore);

		try {
			GameMidlet.writeRecord(buffer, "G");
			// Set only after a successful write; the first byte of this record still holds the
			// earlier value.
			GameScreen.hasSave = true;
		}

		catch (Exception e) {
			return;
		}

	}

	/**
	 * Opens the store without creating it; returns true when it exists, even when deleteOnCheck
	 * then deleted it, and false on any error.
	 */
	public static boolean recordStoreExists(String storeName, boolean deleteOnCheck) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, false);
		}

		catch (Throwable e) {
			return false;
		}

		if (store == null) {
			return false;
		}

		try {
			store.closeRecordStore();

			if (deleteOnCheck) {
				RecordStore.deleteRecordStore(storeName);
			}

			return true;
		}

		catch (Exception e) {
			return false;
		}

	}

	/**
	 * Restores what saveGame wrote in the same order. A failure part way, such as a short record,
	 * returns false and leaves the fields already read changed.
	 */
	public static boolean loadGame() {
		if (!recordStoreExists("G", false)) {
			return false;
		}

		try {
			byte[] buffer = GameMidlet.readRecord("G");
			int offset = 0;

			GameScreen.hasSave = buffer[offset++] == 1;
			GameState.soundEnabled = buffer[offset++] == 1;
			stage = buffer[offset++];
			selectedCar = buffer[offset++];
			savedCar = -1;
			budget = readInt(buffer, offset);
			offset += 4;

			for (int i = 0; i < currentParts.length; i++) {
				currentParts[i] = buffer[offset++];
				// Loaded levels have no backup, so the next saveGame writes currentParts.
				backupParts[i] = (byte) -1;
				partDone[i] = buffer[offset++] == 1;
			}

			for (int i = 0; i < savedParts.length; i++) {
				for (int j = 0; j < savedParts[i].length; j++) {
					savedParts[i][j] = buffer[offset++];
				}

			}

			for (int i = 0; i < carOwned.length; i++) {
				carOwned[i] = buffer[offset++] == 1;
			}

			for (int i = 0; i < bestTimes.length; i++) {
				bestTimes[i] = readInt(buffer, offset);
				offset += 4;
			}

			maxScore = readInt(buffer, offset);
			offset += 4;
			totalScore = readInt(buffer, offset);

			return true;
		}

		catch (Exception e) {
			return false;
		}

	}

	/**
	 * Writes value big-endian and returns the next offset: 200 becomes 0, 0, 0, 200.
	 */
	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >> 24 & 255);
		buffer[offset++] = (byte) (value >> 16 & 255);
		buffer[offset++] = (byte) (value >> 8 & 255);
		buffer[offset++] = (byte) (value & 255);

		return offset;
	}

	/**
	 * Renders the world into a strip from y 19 down to the item text above the footer: with
	 * getFooterY 136 and item height 27 the view is 90 pixels tall at y 19. The camera aspect
	 * follows the strip, and the target is always released.
	 */
	private void drawScene3D(Graphics g) {
		GameState.prepareRender();
		Graphics3D renderer = Graphics3D.getInstance();

		try {
			renderer.bindTarget(g);
		}

		catch (OutOfMemoryError e) {
			return;
		}

		catch (Throwable e) {
			return;
		}

		try {
			int viewHeight = getSceneHeight();
			int viewY = getFooterY() - getItemsHeight(screenState == 2) - viewHeight;
			int viewWidth = GameState.screenWidth - 0;

			camera.setPerspective(37.0f, (float) viewWidth / viewHeight, nearClip, farClip);

			renderer.setViewport(0, viewY, viewWidth, viewHeight);
			renderer.render(world);

		}

		catch (Exception e) {
			return;
		} finally {
			renderer.releaseTarget();
		}

	}

	/**
	 * Turns the preview, applies a pending scroll to the popup or the list, and shows the next
	 * queued message when no popup is open.
	 */
	private void tick(int elapsed) {
		frameCounter += elapsed;

		System.currentTimeMillis();

		try {
			// Errors in the preview turn are swallowed so the menu still scrolls.
			float dt = (1.0f / GameState.getFrameRate());
			updateRotation(dt);

		} catch (Exception | Error e) {
		}

		Menu activeMenu = menus[0];

		if (menuMode != 0) {
			activeMenu = menus[1];

		} else {
			// Showing a message sets menuMode 1, so queued messages appear one per popup.
			showNextMessage();
		}

		if (scrollDir != 0) {
			if (scrollDir < 0) {
				activeMenu.selectNext();
			}

			else {
				activeMenu.selectPrevious();
			}

			scrollDir = (byte) 0;
		}

	}

	public final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);

		if (visible) {
			GameState.resume();
		}

	}

	/**
	 * Rebuilds the current screen after a state change: title, header size, menus, queued messages
	 * and, on results, the ranking, prizes and career advance. It reads screenState - 2, so it
	 * expects states 2 to 8.
	 */
	public final void setupScreen() {
		frameCounter = 0;
		this.loadScene();

		String title = null;

		if (screenState == 6) {
			title = SpriteRenderer.getText(tierTitles[(GameState.trackIndex / 4)]);

		} else if (screenState == 8) {
			title = (SpriteRenderer.getText(GameScreen.levelIds[GameState.trackIndex]));
		} else
			title = SpriteRenderer.getText(screenTitles[(screenState - 2)]);

		titleLabel = new TextLabel(title, screenState == 2 ? 96 : 120);
		titleLabel.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		pad = 1;
		pad = 4;
		// The header is as tall as the title but never under 19 pixels.
		headerHeight = 1 + titleLabel.height;

		if (titleLabel.height > 19) {
			headerHeight = 0 + titleLabel.height;
		} else {
			headerHeight = 19;
		}

		scrollX = 0;
		panelY = 53;
		panelWidth = 42;

		for (int i = 0; i < 2; i++) {
			menus[i].clear();
		}

		menus[0].setParam(11, headerHeight - 0);
		scrollDir = (byte) 0;
		itemLabels = null;
		buttonLabels = null;
		itemModes = null;
		listHeight = getFooterY() - headerHeight - (pad << 1);

		buttonLabels = new TextLabel[2];
		// Sized by lineCounts, so state 8 gets an empty array.
		itemLabels = new TextLabel[lineCounts[screenState - 2]];

		for (int i = 0; i < itemLabels.length; i++) {
			itemLabels[i] = null;
		}

		for (int i = 0; i < buttonLabels.length; i++) {
			buttonLabels[i] = null;
		}

		menuMode = 0;
		menus[1].setParam(12, 112);

		switch (screenState) {
		case 2:
			// Screen 2 continues into the screen 3 setup below, sharing the menu parameter and the
			// messages.
			GameMidlet.postEvent(30, this);

		case 3:
			menus[0].setParam(12, 112);

			if (subMode == 1) {
				enqueue(162, 12);

			} else if (screenState == 3) {
				if (subMode == 2) {
					loadGame();

					for (int i = 0; i < currentParts.length; i++) {
						// subMode 2 reloads the save and stores its levels as this car's saved set
						// before the second choice.
						savedParts[selectedCar][i] = currentParts[i];
					}

					if (playerTimes[0] == -1) {
						enqueue(159, 12);
					} else
						enqueue(160, 12);
				}

				else if (GameState.trackIndex == 0) {
					enqueue(170, 15);
					enqueue(67, 15);
				}

			}

			else if (screenState == 2) {
				switch (GameState.trackIndex) {
				case 0:
					enqueue(68, 12);
					enqueue(107, 12);
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				default:
					break;
				case 4:
					enqueue(105, 13);
					break;
				case 8:
					enqueue(106, 14);
					break;
				}

			}

			break;
		case 4:
		case 5:
			menus[0].setParam(14, pad << 1);
			menus[0].setParam(12, 128 - (pad << 1));

			if (screenState == 4) {
				if (subMode == 0) {
					if (GameState.trackIndex == 0) {
						enqueue(164, 12);

					} else if (GameState.trackIndex == 3) {
						enqueue(167, 12);
					}
				}

				String[] labels = null;
				short[] icons = null;

				labels = new String[menuLayout[GameState.trackIndex].length];
				icons = new short[menuLayout[GameState.trackIndex].length];

				int itemLayout[] = { 64, 64 };
				int itemAlign[] = { 1, 0 };
				int itemSpacing[] = { 8, 8 };

				itemModes = new byte[labels.length];

				for (int i = 0; i < labels.length; i++) {
					// Each row reads "n. name" and a second text line from the track's itemInfo
					// row.
					labels[i] = "" + (i + 1) + ". " + SpriteRenderer.getText(itemInfo[menuLayout[GameState.trackIndex][i]][0]);
					labels[i] = labels[i] + "\n" + SpriteRenderer.getText(itemInfo[menuLayout[GameState.trackIndex][i]][1]);
					icons[i] = itemInfo[(menuLayout[GameState.trackIndex][i])][2];
					itemModes[i] = (byte) 1;
				}

				showMenu(0, labels, icons, false, null, true, itemLayout, itemAlign, itemSpacing, 0);
				break;
			}

			GameScreen.levelInitialized = false;
			String[] labels = null;
			short[] itemIcons = null;
			int[] itemData = null;

			if (subMode != 2) {
				if (GameState.finishPosition == 0) {
					if (subMode == 0) {
						switch (GameState.trackIndex) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						default:
							enqueue(142, 12);
							break;
						case 7:
							enqueue(124, 12);
						}

					} else {
						enqueue(142, 12);
					}

				} else {
					enqueue(78, 12);

					if ((stage > 0) && (showHint)) {
						showHint = false;
						enqueue(168, 12);
					}

				}

				// One row per opponent plus one for the player.
				labels = new String[menuLayout[GameState.trackIndex].length + 1];
				itemData = new int[menuLayout[GameState.trackIndex].length];

				for (int i = 0; i < itemData.length; i++) {
					itemData[i] = opponentTimes[i];
				}

			} else {
				if (playerTimes[0] == -1) {
					playerTimes[0] = playerTime;
					labels = new String[1];
					enqueue(161, 12);

				} else {
					playerTimes[1] = playerTime;
					labels = new String[2];

				}

				itemData = new int[labels.length];

				for (int i = 0; i < labels.length; i++) {
					itemData[i] = playerTimes[i];
				}

			}

			// Rows are built in rank order: each non-player row takes the next smallest time and
			// finds its car, marking it -1 so equal times map to different cars. Example: opponent
			// times {70000, 65000} with the player second give rows car 1, player, car 0.
			int[] sorted = sortedCopy(itemData);

			itemIcons = new short[labels.length];
			int[][] itemColorSets = new int[labels.length][];

			int itemLayout[] = { 64, 64, 64 };
			int itemAlign[] = { 1, 2, 1 };
			int itemSpacing[] = { 8, 8, 8 };

			itemModes = new byte[labels.length];

			int j = 0;
			int bestIdx = -1;

			for (int i = 0; i < labels.length; i++) {
				int time;
				String label;

				if ((subMode == 2) || (GameState.finishPosition != i)) {
					for (int k = 0; k < itemData.length; k++) {
						if (sorted[j] == itemData[k]) {
							bestIdx = k;
							break;
						}

					}

					time = itemData[bestIdx];
					itemData[bestIdx] = -1;

					if (subMode != 2) {
						label = SpriteRenderer.getText(itemInfo[menuLayout[GameState.trackIndex][bestIdx]][0]);
						itemModes[i] = (byte) 1;
						itemIcons[i] = itemInfo[menuLayout[GameState.trackIndex][bestIdx]][2];

					} else {
						if (bestIdx == 0) {
							label = SpriteRenderer.getText(87);
						} else {
							label = SpriteRenderer.getText(88);
						}
						itemIcons[i] = (short) 99;
					}
					itemColorSets[i] = new int[] { 16777215, 16777215, 16776960 };
					j += 1;

				} else {
					time = playerTime;
					label = SpriteRenderer.getText(89);
					itemModes[i] = (byte) 2;
					itemIcons[i] = (short) 99;
					itemColorSets[i] = new int[] { 16777215, 16777215, 16776960 };

				}

				splitTime(time);
				labels[i] = "" + (i + 1) + ". " + label + "\n" + ((timeParts[0] < 10) ? "0" : "") + timeParts[0] + ":" + ((timeParts[1] < 10) ? "0"
						: "") + timeParts[1] + ":" + ((timeParts[2] < 10) ? "0" : "") + timeParts[2];

				short basePrice;
				// Row prize is the tier base times the row's percent: on tracks 0 to 3 second
				// place gets 3000 * 50 / 100 = 1500. The last row gets nothing.
				int totalPrize = ((basePrice = basePrices[GameState.trackIndex / 4]) * payoutPercents[i]) / 100;

				if (i == labels.length - 1) {
					totalPrize = 0;
				} else if (GameState.finishPosition == i) {
					if (GameState.finishPosition == 0) {
						// A winner earns score plus base, raised 5 percent per tuning level: score
						// 0, tuning 2 and base 3000 give 3300.
						totalPrize = (basePrice + score) * (payoutPercents[GameState.finishPosition] + 5 * currentParts[3]) / 100;
					}

					if (score > maxScore) {
						maxScore = score;
					}

					if (GameState.isBonusActive()) {
						totalPrize += payoutPercents[GameState.finishPosition];
					}

				}

				if (subMode == 0) {
					// On the final stage of a career the first row shows a prize of 1000000.
					if ((i == 0) && (stage == GameScreen.levelIds.length - 1)) {
						totalPrize = 1000000;
					}

					labels[i] = labels[i] + "\n + $" + (totalPrize);

				} else if (subMode == 1) {
					// subMode 1 halves the prize shown and also the amount added below.
					labels[i] = labels[i] + "\n + $" + (totalPrize >>= 1);
				}

				// Only the player's row adds money, and finishing a race makes every part buyable
				// again.
				if ((subMode != 2) && (GameState.finishPosition == i)) {
					budget += totalPrize;

					for (int k = 0; k < partDone.length; k++) {
						partDone[k] = true;
					}

				}

			}

			showMenu(0, labels, itemIcons, false, itemColorSets, true, itemLayout, itemAlign, itemSpacing, 0);

			// A career win moves to the next track; winning the last unlocks car 3 and keeps the
			// current levels as this car's saved set.
			if ((subMode == 0) && (GameState.finishPosition == 0)) {
				stage += 1;

				if (stage == GameScreen.levelIds.length) {
					carOwned[3] = true;

					for (int k = 0; k < currentParts.length; k++) {
						savedParts[selectedCar][k] = currentParts[k];
					}

				}

				GameState.trackIndex = stage;
			}

			GameMidlet.postEvent(30, this);
			break;
		case 6:
			// Uses trackIndex, which after a win already names the next track.
			for (int i = 0; i < trackMessages[GameState.trackIndex].length; i++) {
				if (trackMessages[GameState.trackIndex][i] > -1) {
					enqueue(trackMessages[GameState.trackIndex][i], trackMessageSpeakers[GameState.trackIndex][i]);
				}
			}

			break;
		case 7:
			for (int i = 0; i < endMessages.length; i++) {
				if (endMessages[i] > -1) {
					enqueue(endMessages[i], endMessageSpeakers[i]);
				}
			}

			break;
		default:
			break;
		}

		// Builds itemLabels[0] for screens 2 and 3 before the first paint.
		moveSelection(0);
		needsRelayout = false;
	}

	// Insertion sort into a new array, ascending
	private static int[] sortedCopy(int[] array) {
		// -1 marks an empty slot; each value goes before the first larger entry, shifting the rest
		// right. Example: {70, 65, 80} becomes {70, -1, -1}, then {65, 70, -1}, then {65, 70, 80}.
		int[] result = new int[array.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = -1;
		}

		for (int i = 0; i < array.length; i++) {
			int val = array[i];

			for (int j = 0; j < result.length; j++) {
				if ((result[j] == -1)) {
					result[j] = val;
					break;
				}

				if (val >= result[j]) {
					continue;
				}

				for (int k = result.length - 1; k > j; k--) {
					result[k] = result[(k - 1)];
				}

				result[j] = val;
				break;
			}

		}

		return result;
	}

	/**
	 * Moves the part or car selection by direction with wraparound, rebuilds the text below the
	 * preview, and shrinks panelY so header, panel and text stay above the footer. Direction 0
	 * just refreshes.
	 */
	private void moveSelection(int direction) {
		showDetail = true;
		int textWidth = 120;

		if (screenState == 2) {
			selectedPart += direction;

			if (selectedPart > tabIcons.length - 1) {
				selectedPart = (byte) 0;

			} else if (selectedPart < 0) {
				selectedPart = (byte) (tabIcons.length - 1);
			}

			for (int i = 0; i < 2; i++) {
				if (showDetail) {
					textWidth = ((hoverTabIcons != null) ? 86 : 98);
				}

				String costStr = null;

				// The label ends in text 157 exactly when the part is at level 4 or already
				// upgraded since the last race, which is the line drawMessage colours.
				if (currentParts[selectedPart] < 4) {
					costStr = "" + partCosts[selectedPart][currentParts[selectedPart]];
				}

				itemLabels[0] = new TextLabel(SpriteRenderer.getText(partNames[selectedPart]) + ((currentParts[selectedPart] >= 4) ? "" + "\n"
						+ SpriteRenderer.getText(157) : (" " + costStr + "$.") + (partDone[selectedPart] ? "" : ("\n" + SpriteRenderer.getText(157)))), textWidth);

				// At most two passes: when header, item text and panel overflow the footer, panelY
				// is cut to the room left.
				int footerY = headerHeight + getItemsHeight(false);
				int availableHeight = getFooterY();

				if (footerY + panelY <= availableHeight) {
					break;
				}

				panelY = availableHeight - footerY;

				if (footerY + panelY > availableHeight) {
					showDetail = false;
				}
			}

		} else if (screenState == 3) {
			// The car held before browsing is remembered once, for saveGame.
			if ((subMode == 2) && (savedCar == -1)) {
				savedCar = selectedCar;
			}

			selectedCar += direction;

			if (selectedCar < 0) {
				selectedCar = 3;

			} else if (selectedCar > 3) {
				selectedCar = 0;
			}

			highlightPart(selectedCar);
			applyOrientation();

			String label = null;

			if (carOwned[selectedCar]) {
				label = SpriteRenderer.getText(carNames[selectedCar]);

			} else {
				label = SpriteRenderer.getText(156);
			}

			int textWidth2 = TextLabel.defaultFont.stringWidth(label);

			if (textWidth2 > 120) {
				textWidth2 = 120;
			}

			itemLabels[0] = new TextLabel(label, textWidth2);

			if (headerHeight + panelY + getItemsHeight(false) > getFooterY()) {
				panelY = getFooterY() - headerHeight - getItemsHeight(false);
			}

		}

	}

	/**
	 * Draws the map: lane tiles for every finished stage, then the current track's tiles with the
	 * last one shown only in alternate 512 ms halves.
	 */
	private void drawMapScreen(Graphics g) {
		drawBackground(g);

		int top = headerHeight;
		int bottom = getFooterY();

		int padding = 0;
		int floor = bottom - top - padding;
		int mid = top + (floor >> 1);

		SpriteRenderer.drawSprite(64, mid, -41, g);

		for (int i = 0; i < stage; i++) {
			for (int j = 0; j < laneTiles[i].length; j++) {
				SpriteRenderer.drawSprite(64, mid, laneTiles[i][j], g);
			}

		}

		// the last tile blinks
		for (int i = 0; i < trackTiles[GameState.trackIndex].length; i++) {
			if ((i < trackTiles[GameState.trackIndex].length - 1) || ((frameCounter >> 9) % 2 == 1)) {
				SpriteRenderer.drawSprite(64, mid, trackTiles[GameState.trackIndex][i], g);
			}

		}

		drawButtons(g, true, 46, 6);
	}

	/**
	 * Shows the default levels unless car 3 is unlocked or subMode is 2 and the car has a non-zero
	 * saved level.
	 */
	private void drawPartsScreen(Graphics g) {
		drawBackground(g);
		drawScene3D(g);

		byte[] values = defaultParts[selectedCar];

		if ((carOwned[3]) || (subMode == 2)) {
			for (int i = 0; i < savedParts[selectedCar].length; i++) {
				if (savedParts[selectedCar][i] > 0) {
					values = savedParts[selectedCar];
					break;
				}

			}

		}

		drawPartBars(g, values, false);
		drawHeader(g);
		drawMessage(g, getFooterY() - getItemsHeight(false), false);
		drawButtons(g, true, 46, -1);
	}

	private void drawPlainScreen(Graphics g) {
		drawBackground(g);
		drawButtons(g, true, 46, -1);
	}

	private void drawBannerScreen(Graphics g) {
		drawBackground(g);

		int top = headerHeight;

		SpriteRenderer.drawSprite(64, top, 14, g);

		drawButtons(g, true, 46, -1);
	}

	private void drawListScreen(Graphics g) {
		drawBackground(g);

		drawMenu(0, g);
		drawButtons(g, true, 46, (menuMode != 0) ? -1 : 6);
	}

	private void drawSplashScreen(Graphics g) {
		drawBackground(g);
		drawMenu(0, g);
		drawButtons(g, true, 46, -1);
	}

	private void drawCarScreen(Graphics g) {
		drawBackground(g);
		drawScene3D(g);
		drawPartBars(g, currentParts, true);
		drawHeader(g);
		drawMessage(g, getFooterY() - getItemsHeight(true), true);
		drawButtons(g, true, 46, -1);
	}

	// Clips to the given rectangle intersected with the saved clip area
	private static void clipTo(Graphics g, int x, int y, int width, int height) {
		if (x < clipX) {
			width -= clipX - x;
			x = clipX;
		}

		if (x + width > clipX + clipW) {
			width -= x + width - clipX - clipW;
		}

		if (y < clipY) {
			height -= clipY - y;
			y = clipY;
		}

		if (y + height > clipY + clipH) {
			height -= y + height - clipY - clipH;
		}

		g.setClip(x, y, width, height);
	}

	/**
	 * Tiles sprite 51 every 6 pixels over the area and leaves the clip set to it.
	 */
	public static void fillPattern(int x, int y, int width, int height, Graphics g) {
		g.setClip(x, y, width, height);

		for (int px = x; px < x + width; px += 6) {
			for (int py = y; py < y + height; py += 6) {
				SpriteRenderer.drawSprite(px, py, 51, g);
			}
		}

	}

	// sides: bit 0 top, 1 bottom, 2 left, 3 right, 4 corners
	public static void drawPanel(int x, int y, int width, int height, byte sides, boolean solid, int fillPercent, int color, boolean decorated,
			short[] tiles, Graphics g) {
		// The clip is saved so the edge clips can be cut to it and restored afterwards; a panel
		// outside the clip draws nothing.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		if (clipX <= x + width && clipX + clipW >= x && clipY <= y + height && clipY + clipH >= y) {
			int border = 4;
			int plain = 0;

			// Without tiles the frame is a 1 pixel line filled as rectangles; with tiles the
			// border is 4 pixels.
			if (tiles == null) {
				plain = 1;
				border = 1;

				if (color == 1976898) {
					g.setColor(10272511);
				} else {
					g.setColor(16776960);
				}

			} else {
				g.setColor(color);
			}

			// Tiles are laid from both ends inward over half of fillPercent of the width, so 100
			// covers the whole edge.
			int halfSpan = width * fillPercent / 100 >> 1;

			clipTo(g, x + border, y, width, border);

			if ((sides & 1) != 0) {
				if (!solid && plain == 0) {
					for (int i = 0; i < halfSpan; i += 4) {
						SpriteRenderer.drawSprite(x + 4 + i, y, tiles[0], g);
						SpriteRenderer.drawSprite(x + width - 8 - i, y, tiles[0], g);
					}
				} else {
					g.fillRect(x + border, y, width - (border << 1), border);
				}
			}

			clipTo(g, x + border, y + height - border, width, border << 1);

			if ((sides & 2) != 0) {
				if (!solid && plain == 0) {
					for (int i = 0; i < halfSpan; i += border) {
						SpriteRenderer.drawSprite(x + border + i, y + height - border, tiles[1], g);
						SpriteRenderer.drawSprite(x + width - (border << 1) - i, y + height - border, tiles[1], g);
					}
				} else {
					g.fillRect(x + border, y + height - border, width - (border << 1), border);
				}
			}

			clipTo(g, x, y + border, border, height - (border << 1));

			if ((sides & 4) != 0) {
				if (!solid && plain == 0) {
					for (int ty = y + border; ty < y + height - border; ty += border) {
						SpriteRenderer.drawSprite(x, ty, tiles[2], g);
					}
				} else {
					g.fillRect(x, y + border, border, height - (border << 1));
				}
			}

			clipTo(g, x + width - border, y + border, border << 1, height - border);

			if ((sides & 8) != 0) {
				if (!solid && plain == 0) {
					for (int ty = y + border; ty < y + height - border; ty += border) {
						SpriteRenderer.drawSprite(x + width - border, ty, tiles[3], g);
					}
				} else {
					g.fillRect(x + width - border, y + border, border, height - (border << 1));
				}
			}

			// Corners are drawn with the full saved clip.
			g.setClip(clipX, clipY, clipW, clipH);

			if ((sides & 0x10) != 0) {
				if (!solid && plain == 0) {
					SpriteRenderer.drawSprite(x, y, tiles[4], g);
					SpriteRenderer.drawSprite(x + width - border, y, tiles[5], g);
					SpriteRenderer.drawSprite(x, y + height - border, tiles[6], g);
					SpriteRenderer.drawSprite(x + width - border, y + height - border, tiles[7], g);
				} else {
					g.fillRect(x, y, border, border);
					g.fillRect(x + width - border, y, border, border);
					g.fillRect(x, y + height - border, border, border);
					g.fillRect(x + width - border, y + height - border, border, border);
				}
			}

			// The interior is filled last, inside the border.
			g.setColor(color);
			g.fillRect(x + border, y + border, width - (border << 1), height - (border << 1));
			return;
		}

	}

	/**
	 * Puts sprite 48 at the header line and sprite 46 at the bottom of the part panel, or above
	 * the item text on screen 3.
	 */
	private void drawHeader(Graphics g) {
		int x = 0 + (panelWidth >> 1);
		int top = headerHeight;

		if (screenState == 3) {
			x = scrollX + 64;
		}

		SpriteRenderer.drawSprite(x, headerHeight, 48, g);

		int y;

		if (screenState == 3) {
			y = getFooterY() - getItemsHeight(false);

		} else {
			y = top + panelY;
		}

		SpriteRenderer.drawSprite(x, y, 46, g);
	}

	/**
	 * Draws the left button and optional right button on the 128 by 160 screen, each framed and
	 * sized to its text plus 8. An empty slot gets icon 47 when cancelIcon is set, and a footer
	 * line appears when any text is shown.
	 */
	public static void drawButtons(Graphics g, boolean cancelIcon, int mandatoryText, int optionalText) {
		g.setClip(0, 0, 128, 160);

		int optionalH = 0;
		int mandatoryH = 0;
		int optionalW = 0;
		int mandatoryW = 0;

		if (buttonLabels == null) {
			buttonLabels = new TextLabel[2];
		}

		if (optionalText > -1) {
			String label = SpriteRenderer.getText(optionalText);
			int textWidth = TextLabel.defaultFont.stringWidth(label);
			buttonLabels[1] = new TextLabel(label, textWidth + 1);
			optionalW = (buttonLabels[1].width + 8);
			optionalH = (buttonLabels[1].height + 8);

		} else {
			optionalW = 9;
			optionalH = 6;
		}

		if (mandatoryText > -1) {
			String label = SpriteRenderer.getText(mandatoryText);
			int textWidth = TextLabel.defaultFont.stringWidth(label);
			buttonLabels[0] = new TextLabel(label, textWidth + 1);
			mandatoryW = (buttonLabels[0].width + 8);
			mandatoryH = (buttonLabels[0].height + 8);

		} else {
			mandatoryW = 9;
			mandatoryH = 6;
		}

		int leftY = 160 - mandatoryH;
		int rightY = 160 - optionalH;
		int rightX = 128 - optionalW;

		if ((cancelIcon) && (mandatoryText < 0)) {
			SpriteRenderer.drawSprite(0, leftY, 47, g);

		} else if (mandatoryText > -1) {
			drawPanel(0, leftY, mandatoryW, mandatoryH, (byte) 31, false, 100, 1976898, false, frameTiles, g);
			buttonLabels[0].draw(g, 4, leftY + 4, 16777215, 16777215);
		}

		if (optionalText > -1) {
			drawPanel(rightX, rightY, optionalW, optionalH, (byte) 31, false, 100, 1976898, false, frameTiles, g);
			buttonLabels[1].draw(g, rightX + 4, rightY + 4, 16777215, 16777215);

		} else if ((cancelIcon) && (mandatoryText > -1)) {
			SpriteRenderer.drawSprite(rightX, rightY, 47, g);
		}

		if ((optionalText > -1) || (mandatoryText > -1)) {
			int footerY = getFooterY();

			for (int i = 0; i < 128; i += 3) {
				SpriteRenderer.drawSprite(i, footerY, 37, g);
			}

		}

	}

	/**
	 * Height of the text below the preview plus 5, at least 22 on the part screen.
	 */
	private static int getItemsHeight(boolean isCarPart) {
		int height = 0;
		height = itemLabels[0].height;

		int partHeight = -1;

		if (isCarPart) {
			partHeight = 22;
		}

		if (partHeight > height) {
			height = partHeight;
		}

		return height + 5;
	}

	private int getSceneHeight() {
		return getFooterY() - getItemsHeight(screenState == 2) - 19;
	}

	/**
	 * Top of the button row less 3; creates the right label when missing so it can run before
	 * drawButtons. A label 12 pixels tall gives 160 - 20 - 3 = 137.
	 */
	public static int getFooterY() {
		if (buttonLabels != null) {
			if (buttonLabels[1] == null) {
				String label = SpriteRenderer.getText(46);
				int textWidth = TextLabel.defaultFont.stringWidth(label);
				buttonLabels[1] = new TextLabel(label, textWidth + 1);
			}
		}

		else {
			buttonLabels = new TextLabel[2];
			String label = SpriteRenderer.getText(7);
			int textWidth = TextLabel.defaultFont.stringWidth(label);
			buttonLabels[1] = new TextLabel(label, textWidth + 1);
		}

		int buttonHeight2 = buttonLabels[1].height + 8;
		int rightY = 160 - buttonHeight2;
		int padding = 3;

		if (6 > buttonHeight2) {
			return 151;
		}
		return rightY - padding;
	}

	/**
	 * Counts decimal digits of the absolute value, with 1 for 0 to 9.
	 */
	private static int countDigits(int value) {
		int v;
		if ((v = Math.abs(value)) < 10) {
			return 1;
		}

		int count = 0;

		while (v > 0) {
			v = v / 10;
			count++;
		}

		return count;
	}

	/**
	 * Opens a notice when the part is at level 4 or unaffordable, otherwise a buy question whose
	 * answers are items 2 and 3.
	 */
	private static void showUpgradeDialog() {
		if (currentParts[selectedPart] >= 4) {
			showMenu(1, new String[] { SpriteRenderer.getText(75) }, new short[] { 84 }, true, null, false, null, null, null, 2);
			menuMode = 1;

			return;
		} else if (budget >= partCosts[selectedPart][currentParts[selectedPart]]) {
			String[] args = new String[] { "" + partCosts[selectedPart][currentParts[selectedPart]] };
			showMenu(1, new String[] { SpriteRenderer.formatText(priceLabels[selectedPart][currentParts[selectedPart]], args), new String(" "),
					SpriteRenderer.getText(73), SpriteRenderer.getText(74) }, new short[] { 84, -1, -1, -1 }, true, null, false, null, null, null, 2);
			menuMode = 2;

			return;
		} else {
			showMenu(1, new String[] { SpriteRenderer.getText(76) }, new short[] { 84 }, true, null, false, null, null, null, 2);
			menuMode = 1;

			return;
		}

	}

	/**
	 * Fills a menu with one item per label. With separators, items after the first two take style
	 * 17 and items from 3 on are recoloured as unselected. The menu height is capped at
	 * listHeight.
	 */
	private static void showMenu(int menuIndex, String[] labels, short[] icons, boolean separators, int[][] palette, boolean focusable, int[] layout,
			int[] alignment, int[] padding, int spacing) {
		menus[menuIndex].clear();
		int[] textColors = null;
		int[] highlightColors = null;

		for (int i = 0; i < labels.length; i++) {
			short icon = -1;

			if (icons != null) {
				icon = icons[i];
			}

			if (palette != null) {
				textColors = palette[i];
				highlightColors = palette[i];
			}

			MenuItem item = new MenuItem(labels[i], icon, menus[menuIndex], textColors, highlightColors, focusable, layout, alignment, padding, spacing);
			menus[menuIndex].addItem(item);

			if (separators) {
				if (i > 1) {
					item.style = 17;
				}

				if (i > 2) {
					menus[menuIndex].getItem(i).setProperty(12, 10272511);
				}

			}

		}

		int height = 0;
		height = menus[menuIndex].getContentHeight();

		if (height > listHeight) {
			height = listHeight;
		}

		menus[menuIndex].setParam(13, height);
		menus[menuIndex].layout();
	}

	/**
	 * Buys only from the question popup with item 2 chosen: pays, raises the level, blocks that
	 * part until the next race, and retunes the model for part 3. Any call closes the popup.
	 */
	private void confirmUpgrade() {
		if ((menuMode == 2) && (menus[1].selectedIndex == 2)) {
			budget -= partCosts[selectedPart][currentParts[selectedPart]];
			currentParts[selectedPart]++;

			if (selectedPart == 3) {
				System.out.println("tuning parts:" + currentParts[3] + " sm_playerCarModel:" + selectedCar);
				carParts[selectedCar].setTuning(currentParts[3]);
			}

			partDone[selectedPart] = false;
			GameMidlet.postEvent(30, this);

			moveSelection(0);
		}

		menuMode = 0;
	}

	/**
	 * Draws menu 0 only without a popup and menu 1 only with one. The list gets a framed panel per
	 * row, the popup one panel around all items; the race places the popup a quarter down the
	 * screen.
	 */
	public static void drawMenu(int menuIndex, Graphics g) {
		if (menuIndex == 0 && menuMode != 0 || menuIndex == 1 && menuMode == 0) {
			return;
		}

		int viewHeight = menus[menuIndex].getViewHeight();
		int width = menus[menuIndex].getWidth();
		int contentHeight = menus[menuIndex].getContentHeight();
		int visibleHeight = menus[menuIndex].getVisibleHeight();
		int scroll = menus[menuIndex].scrollOffset;
		int x = 0 + (128 - width >> 1);
		int y = headerHeight + pad + (listHeight - viewHeight >> 1);

		if (menuIndex == 0) {
			y = headerHeight + pad;
		}

		if (screenState == 1) {
			y = 0 + (GameState.screenHeight >> 2) + 9 + pad;
		} else {
			int overflow;

			if ((overflow = viewHeight - visibleHeight) < 0) {
				overflow = 0;
			}

			int clipTop = y - pad;
			int clipHeight = viewHeight + (pad << 1);

			// trim the clip on the sides that can still scroll
			if (overflow > 0) {
				if (scroll == 0) {
					clipHeight -= pad + (overflow >> 1);
				} else if (scroll == contentHeight - visibleHeight) {
					clipTop += pad + (overflow >> 1);
					clipHeight -= pad + (overflow >> 1);
				} else {
					clipTop += pad + (overflow >> 1);
					clipHeight -= (pad << 1) + overflow;
				}
			}

			g.setClip(0, clipTop, 128, clipHeight);

			if (menuIndex == 0) {
				int rowY = headerHeight - scroll + (overflow >> 1);

				for (int i = 0; i < menus[menuIndex].getItemCount(); i++) {
					MenuItem item;
					int itemHeight = (item = menus[menuIndex].getItem(i)).getHeight();

					if (itemModes[i] == 1) {
						drawPanel(0, rowY, 128, itemHeight + (pad << 1), (byte) 31, false, 100, 1976898, false, frameTiles, g);
					} else if (itemModes[i] == 2) {
						drawPanel(0, rowY, 128, itemHeight + (pad << 1), (byte) 31, false, 100, 7554304, false, altFrameTiles, g);
					}

					rowY += itemHeight + menus[menuIndex].getParam(14);
				}

				x = 0 + pad;
				y = headerHeight + pad;
			} else if (menus[menuIndex].getItemCount() > 0) {
				drawPanel(x - pad, y - pad - scroll + (overflow >> 1), width + (pad << 1), contentHeight + (pad << 1), (byte) 31, false, 100, 1976898,
						true, frameTiles, g);
			} else {
				g.setColor(10272511);
				g.fillRect(x - pad, y - pad - scroll + (overflow >> 1), width + (pad << 1), contentHeight + (pad << 1));
				g.setColor(0);
				g.fillRect(x - pad + 1, y - pad - scroll + (overflow >> 1) + 1, width + (pad << 1) - 2, contentHeight + (pad << 1) - 2);
			}
		}

		g.setClip(0, 0, 128, 160);
		menus[menuIndex].paint(g, x, y);
	}

	/**
	 * Clears the screen and draws the header and title; states 2, 3, 7 and 8 skip the patterned
	 * body.
	 */
	private static void drawBackground(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		SpriteRenderer.drawSprite(0, 0 + (titleLabel.height > 19 ? titleLabel.height - 19 : 0), 52, g);

		int titleY = (headerHeight - titleLabel.height) >> 1;
		titleLabel.draw(g, 4, titleY, 16777215, 16777215);

		if (screenState != 2 && screenState != 3 && screenState != 7 && screenState != 8) {
			fillPattern(0, headerHeight, 128, getFooterY() - headerHeight, g);
		}

	}

	private static void drawPartBars(Graphics g, byte[] values, boolean active) {
		if (screenState == 2) {
			// The budget is right aligned with digits 6 pixels wide: 200 needs 3 digits, starting
			// at x 97 with the money sprite at 91.
			int budgetDigits = countDigits(budget);
			int rightEdge = 128 - budgetDigits * 6 - 13;
			SpriteRenderer.drawSprite(rightEdge - 6, 5, 81, g);

			drawNumber(rightEdge, 5, budget, budgetDigits, digitGlyphs, g);
		}

		int panelH = panelY;
		int y = headerHeight;

		if (active) {
			panelH -= 12;
			y += 6;
		}

		drawPanel(0, y, panelWidth, panelH, (byte) 31, false, 100, 1976898, false, frameTiles, g);

		// The panel less its 8 pixel border is split into four rows, one bar per part.
		int rowH = panelH - 8 >> 2;
		int barY = y + (pad + (rowH >> 1));
		int leftX = 0;

		int fullWidth = panelWidth - 24 - (pad << 1);

		for (byte i = 0; i < currentParts.length; i++) {
			if ((active) && (i == selectedPart)) {
				if (selectedTabIcons != null) {
					SpriteRenderer.drawSprite(13, barY, (selectedTabIcons[i]), g);

				} else {
					drawPanel(7, barY - 4, 14, 9, (byte) 31, false, 100, 7554304, false, altFrameTiles, g);
					SpriteRenderer.drawSprite(13, barY, tabIcons[i], g);
				}

			} else {
				SpriteRenderer.drawSprite(13, barY, tabIcons[i], g);
			}

			// Bar length is level / 4 of the track: level 2 fills half.
			int barW = (fullWidth - 2) * (values[i]) / 4;
			g.setColor(1645349);
			g.fillRect(leftX + 25, barY - 3, fullWidth, 7);
			g.setColor((screenState != 3) && (!partDone[i]) ? (10272511) : (10272511));
			g.fillRect(leftX + 26, barY - 3 + 1, barW, 5);
			g.setColor(12506367);
			g.fillRect(leftX + 26, barY - 3 + 1, barW, 1);

			// preview of the next upgrade level
			if ((active) && (i == selectedPart) && (values[i]) < 4) {
				g.setColor(2179453);
				g.fillRect(leftX + 26 + barW, barY - 3 + 1, fullWidth / 4, 5);
				g.setColor(7308459);
				g.fillRect(leftX + 26 + barW, barY - 3 + 1, fullWidth / 4, 1);
			}

			barY += rowH;
		}

	}

	/**
	 * Draws a dotted line at yPos and the item text below it, centred, or beside a part marker
	 * when details and showDetail allow; a negative yPos places the line from panelY.
	 */
	private static void drawMessage(Graphics g, int yPos, boolean details) {
		int textX = 0;
		int markerW = 0;
		int markerY;

		if (yPos > -1) {
			markerY = yPos;
		} else {
			int topPad = 2;
			markerY = 0 + (panelY + 19) + topPad;
		}

		for (int i = 0; i < 128; i += 3) {
			SpriteRenderer.drawSprite(0 + i, markerY, 50, g);
		}

		markerY += 3;
		textX = 64 - (itemLabels[0].width >> 1);

		if ((details) && (showDetail)) {
			markerW = 12;
			int markerH = 7;

			if (hoverTabIcons != null) {
				markerW = 17;
				markerH = 9;
			}

			markerY = markerY + (markerH >> 2);
			textX = 0 + (markerW >> 2);

			drawPanel(textX, markerY, markerW + ((markerW) >> 1), (markerH) << 1, (byte) 3, true, 100, 1976898, true, frameTiles, g);
			drawPanel(textX, markerY, markerW + ((markerW) >> 1), (markerH) << 1, (byte) 28, false, 100, 1976898, false, frameTiles, g);

			markerY = markerY + markerH;

			if (hoverTabIcons == null) {
				SpriteRenderer.drawSprite(textX + ((markerW + ((markerW) >> 1)) >> 1), markerY, tabIcons[selectedPart], g);

			} else {
				SpriteRenderer.drawSprite(textX + ((markerW + ((markerW) >> 1)) >> 1), markerY, hoverTabIcons[selectedPart], g);
			}

			textX = 0 + (markerW << 1);
			markerY = markerY - markerH;

		}

		// the last line is drawn in a highlight color
		if (screenState == 2 && ((!partDone[selectedPart]) || (currentParts[selectedPart] >= 4))) {
			itemLabels[0].drawLines(g, textX, markerY, 16777215, 16777215, 0, itemLabels[0].lines.length - 1, false);
			itemLabels[0].drawLines(g, textX, markerY, 14227994, 14227994, itemLabels[0].lines.length - 1, itemLabels[0].lines.length, false);

		} else {
			itemLabels[0].draw(g, textX, markerY, 16777215, 16777215);
		}

	}

	/**
	 * Empties the queue without showing anything.
	 */
	public static void flushQueue() {
		while (queueSize > 0) {
			dequeue();
		}

	}

	/**
	 * Drops the front message by shifting the rest one slot forward.
	 */
	private static void dequeue() {
		if (queueSize > 0) {
			for (int i = 1; i < queueSize; i++) {
				queueText[i - 1] = queueText[i];
				queueIcon[i - 1] = queueIcon[i];
				queueIndex[i - 1] = queueIndex[i];
			}

			queueSize--;
		}

	}

	/**
	 * Shows the front message in popup 1 and removes it; a negative icon puts the speaker's name
	 * first.
	 */
	public static void showNextMessage() {
		if (queueSize > 0) {
			showMenu(1, new String[] { ((queueIcon[0] > -1) ? "" : (SpriteRenderer.getText(itemInfo[queueIndex[0]][0]) + ": "))
					+ SpriteRenderer.getText(queueText[0]) }, new short[] { queueIcon[0] }, true, null, false, null, null, null, 2);

			menuMode = 1;
			dequeue();
		}

	}

	/**
	 * Stores a message with the icon of itemInfo row c. The size stops at five, so the write
	 * always lands within the six slots.
	 */
	public static void enqueue(int messageId, int c) {
		queueText[queueSize] = (short) messageId;
		queueIcon[queueSize] = itemInfo[c][2];
		queueIndex[queueSize] = (short) c;

		if (queueSize < queueText.length - 1) {
			queueSize++;
		}

	}

}
