import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * The race: the current track, the cars, the start countdown, the rules and the race screen. Speeds
 * are in HUD units (km/h is speed * 2.09); a car covers UNITS_PER_SPEED world units a second per
 * unit of speed.
 */
public final class GameState {
	public static int screenWidth = 128;
	public static int screenHeight = 160;
	public static int viewTop;
	public static int viewWidth;
	public static int viewHeight;
	public static float viewAspect;

	public static int trackIndex = 0;
	public static boolean soundEnabled = true;
	public static boolean useMetric = true;

	public static int levelSet;
	public static int themeIndex;
	public static int variantIndex;
	public static TrackPath path;
	private static Node[] scenery = new Node[0];

	public static GameFont largeFont;
	public static GameFont smallFont;
	public static GameFont digitFont;
	public static GameFont cashFont;

	/**
	 * Background colour of the garage and race worlds.
	 */
	public static int backgroundColor = 0x6E9BD2;
	public static World world;
	private static Camera camera;

	public static TrackData playerCar;
	public static TrackData[] opponents = new TrackData[0];
	public static TrackData rivalCar;
	public static int playerIndex;
	public static boolean recordMode;
	public static boolean rivalActive;

	public static int startPhase;
	private static int shownPhase;
	private static int phaseTimer;
	public static int overlayTimer;
	public static int raceTime;
	public static int finishPosition;

	public static float speedFactor = 1.0f;
	private static float accelFactor = 1.0f;
	public static int gear;
	private static int bestPlace;
	private static int cashAward;
	public static float sliderValue;
	public static int countdownTime;

	private static int frameRate = 20;
	private static int frames;
	private static long rateStart;

	public static final float UNITS_PER_SPEED = 6.0f;

	/**
	 * Top speed and acceleration from standstill of each gear, before parts.
	 */
	public static final float[] gearSpeeds = { 20.0f, 36.0f, 51.0f, 65.0f };
	public static final float[] gearAccels = { 15.0f, 11.0f, 8.0f, 6.0f };
	public static final float BRAKE = 35.0f;
	public static final float OPPONENT_ACCEL = 12.0f;
	public static final float OPPONENT_BRAKE = 30.0f;
	/**
	 * By opponent row: top speed 50 * skill and grip skill. Each track's leading row is set so
	 * that a player with about trackIndex / 4 part levels wins by driving well.
	 */
	public static final float[] opponentSkills = { 0.93f, 0.94f, 0.95f, 1.05f, 1.06f, 1.08f, 1.12f, 1.13f, 1.14f, 1.16f, 1.23f, 1.25f };
	public static final int CASH_AWARD = 250;
	public static final float SLIDER_UNIT = 600.0f;
	public static final int COUNTDOWN = 5000;

	public static void initLevel(int l) {
		if (largeFont == null) {
			largeFont = new GameFont(Font.SIZE_LARGE, 0xFFFFFF);
			smallFont = new GameFont(Font.SIZE_SMALL, 0xFFFFFF);
			digitFont = new GameFont(Font.SIZE_SMALL, 0xFFFF00);
			cashFont = new GameFont(Font.SIZE_MEDIUM, 0xFFD700);
		}
		byte[] rows = RaceSession.subMode == 2 ? new byte[0] : RaceSession.menuLayout[l];
		opponents = new TrackData[rows.length];
		for (int i = 0; i < rows.length; i++) {
			opponents[i] = newCar(i);
			opponents[i].topSpeed = 50.0f * opponentSkills[rows[i]];
			opponents[i].grip = opponentSkills[rows[i]];
		}
		playerIndex = rows.length;
		playerCar = newCar(playerIndex);
		byte[] parts = RaceSession.currentParts;
		speedFactor = 1.0f + 0.05f * parts[0];
		accelFactor = 1.0f + 0.1f * parts[1];
		playerCar.grip = 1.0f + 0.08f * parts[2];
		playerCar.maxSpeeds = new float[gearSpeeds.length];
		for (int g = 0; g < gearSpeeds.length; g++) {
			playerCar.maxSpeeds[g] = gearSpeeds[g] * speedFactor;
		}
		recordMode = RaceSession.subMode == 2 && RaceSession.playerTimes[0] != -1;
		rivalActive = recordMode;
		rivalCar = newCar(playerIndex);
		gear = 0;
		raceTime = 0;
		overlayTimer = 0;
		shownPhase = -1;
		finishPosition = 0;
		bestPlace = playerIndex + 1;
		cashAward = 0;
		sliderValue = 0;
		countdownTime = COUNTDOWN;
		RaceSession.score = 0;
		HudPanel.initLayout();
		HudPanel.refreshDisplay();
		HudPanel.stopCashFloat();

		world = new World();
		configureWorld(world, backgroundColor);
		for (int i = 0; i < scenery.length; i++) {
			world.addChild(scenery[i]);
		}
		camera = new Camera();
		camera.setPerspective(60.0f, viewAspect, 10.0f, 3000.0f);
		world.addChild(camera);
		world.setActiveCamera(camera);
		playerCar.load(50 + RaceSession.selectedCar, -1, false);
		float[] origin = MathUtil.tempVector;
		origin[0] = playerCar.getPosition()[0];
		origin[1] = playerCar.getPosition()[1];
		origin[2] = 0.0f;
		playerCar.attach(origin, 180.0f - playerCar.heading, world);
	}

	/**
	 * Grid slot 0 is 30 units behind the start line, each further slot 40 more.
	 */
	private static float gridDistance(int slot) {
		return -30.0f - 40.0f * slot;
	}

	private static TrackData newCar(int slot) {
		TrackData car = new TrackData();
		car.path = path;
		car.advance(gridDistance(slot));
		car.progress = 0;
		car.lastSegment = car.segment;
		return car;
	}

	public static void update(int elapsed) {
		if (playerCar == null || playerCar.finishTime != -1) {
			return;
		}
		// GameScreen sets startPhase to 4 whenever it shows the race; each phase lasts a second.
		if (startPhase != shownPhase) {
			shownPhase = startPhase;
			phaseTimer = 0;
			HudPanel.setIconState(startPhase);
		}
		if (startPhase > 0) {
			phaseTimer += elapsed;
			if (phaseTimer >= 1000) {
				phaseTimer -= 1000;
				shownPhase = --startPhase;
				HudPanel.setIconState(startPhase);
			}
			overlayTimer = startPhase * 1000 - phaseTimer;
		} else if (race(elapsed)) {
			return;
		}
		HudPanel.setSpeed((int) playerCar.speed, gear);
		HudPanel.setPlaceAndCarCount(place(), opponents.length + (rivalActive ? 2 : 1));
	}

	/**
	 * Moves every car by elapsed ms and applies the rules; true once the race has ended.
	 */
	private static boolean race(int elapsed) {
		overlayTimer = 0;
		raceTime += elapsed;
		float dt = elapsed / 1000.0f;
		float length = path.raceLength();
		for (int i = 0; i < opponents.length; i++) {
			drive(opponents[i], dt, length);
		}
		if (rivalActive) {
			// The rival covers the race from the player's grid slot in exactly recordTime.
			float start = gridDistance(playerIndex);
			float target = start + (length - start) * raceTime / Math.max(TrackData.recordTime, 1);
			rivalCar.advance(Math.min(target, length) - rivalCar.distance);
		}

		TrackData car = playerCar;
		float max = car.maxSpeeds[gear];
		float v = car.speed;
		if (Page.keysHeld[2] || Page.keysHeld[18]) {
			v -= BRAKE * dt;
		} else if (v > max) {
			v = Math.max(max, v - 15.0f * dt);
		} else if (Page.keysHeld[1] || Page.keysHeld[12]) {
			float r = v / max;
			v += gearAccels[gear] * accelFactor * (1.0f - r * r) * dt;
		} else {
			v -= 4.0f * dt;
		}
		car.speed = Math.max(v, 0);
		car.advance(car.speed * UNITS_PER_SPEED * dt);
		if (car.segment != car.lastSegment && car.speed > path.safeSpeed(car.segment, car.grip)) {
			// Too fast through a corner: one health and half the speed.
			if (car.health > 0) {
				car.health--;
			}
			car.speed *= 0.5f;
		}
		if (car.distance >= length) {
			finish(raceTime, true);
			return true;
		}

		car.showCash = false;
		int place = place();
		if (place < bestPlace) {
			cashAward += CASH_AWARD * (bestPlace - place);
			RaceSession.score += CASH_AWARD * (bestPlace - place);
			bestPlace = place;
			car.showCash = true;
			HudPanel.startCashFloat();
		}

		if (isSliderMode()) {
			sliderValue = (car.distance - opponents[0].distance) / SLIDER_UNIT;
			if (sliderValue >= -1.0f) {
				countdownTime = COUNTDOWN;
			} else if ((countdownTime -= elapsed) <= 0) {
				// Lost: the time the player would need at its pace so far, which ranks the
				// opponent, further along, first in recordFinishTimes.
				car.progress = Math.max(car.progress, 1.0f);
				finish((int) (raceTime * (length - gridDistance(playerIndex)) / car.progress), false);
				return true;
			}
		}
		return false;
	}

	/**
	 * An opponent drives at its top speed and brakes in time for the next four points, aiming at
	 * 95% of their safe speed with its own grip.
	 */
	private static void drive(TrackData car, float dt, float length) {
		if (car.finishTime != -1) {
			return;
		}
		int n = path.points.length;
		int j = MathUtil.wrapIndex(car.segment + 1, n);
		float dx = path.points[j][0] - car.getPosition()[0];
		float dy = path.points[j][1] - car.getPosition()[1];
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		float target = car.topSpeed;
		for (int k = 0; k < 4; k++) {
			float safe = path.safeSpeed(j, car.grip) * 0.95f;
			float allowed = (float) Math.sqrt(safe * safe + 2.0f * OPPONENT_BRAKE * d / UNITS_PER_SPEED);
			target = Math.min(target, allowed);
			d += path.lengths[j];
			j = MathUtil.wrapIndex(j + 1, n);
		}
		if (car.speed < target) {
			float r = car.speed / car.topSpeed;
			car.speed = Math.min(target, car.speed + OPPONENT_ACCEL * (1.0f - r * r) * dt);
		} else {
			car.speed = Math.max(target, car.speed - OPPONENT_BRAKE * dt);
		}
		car.advance(car.speed * UNITS_PER_SPEED * dt);
		if (car.distance >= length) {
			car.finishTime = raceTime;
			car.distance = length;
		}
	}

	/**
	 * The player's place, 1-based, among opponents and the rival; finished opponents are ahead.
	 */
	private static int place() {
		int place = 1;
		for (int i = 0; i < opponents.length; i++) {
			if (opponents[i].finishTime != -1 || opponents[i].distance > playerCar.distance) {
				place++;
			}
		}
		if (rivalActive && rivalCar.distance > playerCar.distance) {
			place++;
		}
		return place;
	}

	private static void finish(int time, boolean real) {
		playerCar.finishTime = time;
		finishPosition = 0;
		for (int i = 0; i < opponents.length; i++) {
			if (!real || opponents[i].finishTime != -1) {
				finishPosition++;
			}
		}
		RaceSession.recordFinishTimes(opponents);
		if (real && (RaceSession.bestTimes[trackIndex] == 0 || time < RaceSession.bestTimes[trackIndex])) {
			RaceSession.bestTimes[trackIndex] = time;
		}
		if (RaceSession.subMode == 2 && !recordMode) {
			TrackData.recordTime = time;
		}
		RaceSession.totalScore += RaceSession.score;
		RaceSession.changeState((byte) 5, false, false);
	}

	public static void keyPressed(int key) {
		if (playerCar == null) {
			return;
		}
		if ((key == 3 || key == 14) && gear > 0) {
			gear--;
		} else if ((key == 4 || key == 16) && gear < playerCar.maxSpeeds.length - 1) {
			gear++;
		}
	}

	public static boolean isSliderMode() {
		return opponents.length == 1 && RaceSession.subMode != 2;
	}

	public static boolean isBonusActive() {
		return playerCar != null && playerCar.health == 3;
	}

	/**
	 * Returns the cash won since the last call and clears it.
	 */
	public static int takeCashAward() {
		int award = cashAward;
		cashAward = 0;
		return award;
	}

	public static void render(Graphics g) {
		prepareRender();
		Graphics3D g3d = Graphics3D.getInstance();
		g3d.bindTarget(g);
		try {
			g3d.setViewport(0, viewTop, viewWidth, viewHeight);
			g3d.render(world);
		} finally {
			g3d.releaseTarget();
		}
		// No HUD art ships to paint over the last frame's digits: the bars are cleared and redrawn whole.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, viewTop);
		g.fillRect(0, viewTop + viewHeight, screenWidth, screenHeight - viewTop - viewHeight);
		HudPanel.fullRedraw = true;
		HudPanel.draw(g);
	}

	/**
	 * Counts frames for getFrameRate and puts the race camera above the player, looking down with
	 * the car's heading up.
	 */
	public static void prepareRender() {
		long now = System.currentTimeMillis();
		frames++;
		if (rateStart == 0) {
			rateStart = now;
		} else if (now - rateStart >= 1000) {
			frameRate = Math.max(1, (int) (frames * 1000 / (now - rateStart)));
			frames = 0;
			rateStart = now;
		}
		if (camera != null && playerCar != null) {
			float[] pos = playerCar.getPosition();
			float dir = 180.0f - playerCar.heading;
			camera.setTranslation(pos[0] + 60.0f * MathUtil.cos(dir), pos[1] + 60.0f * MathUtil.sin(dir), 250.0f);
			camera.setOrientation(dir - 90.0f, 0.0f, 0.0f, 1.0f);
		}
	}

	public static int getFrameRate() {
		return frameRate;
	}

	/**
	 * Drops the race world before the garage loads its scene.
	 */
	public static void reset() {
		world = null;
		camera = null;
		frames = 0;
		rateStart = 0;
	}

	public static void configureWorld(World world, int backgroundColor) {
		Background background = world.getBackground();
		if (background == null) {
			background = new Background();
			world.setBackground(background);
		}
		background.setColor(backgroundColor);
	}

	/**
	 * The game screen is back: the HUD is drawn whole again and frame counting starts over.
	 */
	public static void resume() {
		HudPanel.fullRedraw = true;
		frames = 0;
		rateStart = 0;
	}

	/**
	 * Reads map resource n: levelSet, themeIndex, variantIndex, path type, finish index, laps, then
	 * x y of each point, separated by any non-digit text.
	 */
	public static void loadMap(int n) {
		int[] values = new int[256];
		int count = 0;
		try {
			InputStream in = GameState.class.getResourceAsStream("/maps/" + n + ".txt");
			try {
				int value = 0;
				int sign = 1;
				boolean inNumber = false;
				for (int c = in.read();; c = in.read()) {
					if (c >= '0' && c <= '9') {
						value = value * 10 + c - '0';
						inNumber = true;
					} else if (c == '-') {
						sign = -1;
					} else {
						if (inNumber) {
							if (count == values.length) {
								int[] grown = new int[count * 2];
								System.arraycopy(values, 0, grown, 0, count);
								values = grown;
							}
							values[count++] = sign * value;
						}
						value = 0;
						sign = 1;
						inNumber = false;
						if (c == -1) {
							break;
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing map keeps the previous track.
			return;
		}
		levelSet = values[0];
		themeIndex = values[1];
		variantIndex = values[2];
		short[][] points = new short[(count - 6) / 2][];
		for (int i = 0; i < points.length; i++) {
			points[i] = new short[] { (short) values[6 + 2 * i], (short) values[7 + 2 * i] };
		}
		path = new TrackPath(values[3], values[4], values[5], points);
	}

	/**
	 * Keeps the scenery nodes of resource code for the next race world; none ship, so it is empty.
	 */
	public static void loadTileset(int code) {
		Object3D[] objects = SpriteRenderer.loadResource(code);
		int count = 0;
		Node[] nodes = new Node[objects.length];
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof Node && !(objects[i] instanceof World)) {
				nodes[count++] = (Node) objects[i];
			}
		}
		scenery = new Node[count];
		System.arraycopy(nodes, 0, scenery, 0, count);
	}
}
