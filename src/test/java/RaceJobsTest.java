/*
 * Checks race rules and HUD drawing: a quick race is entered through the menus, the MIDlet is
 * paused so nothing advances by itself, and the test calls GameState.update in 50 ms steps. Frames
 * are rendered into 128x160 images and judged by pixels of one colour inside a HUD region. count
 * sums matching pixels, and shows redraws a string alone on black and compares masks. The class
 * setup sets stage 3 and puts synthetic green images under the rev and damage ids, so lit segments
 * become pixel counts. Private fields of RaceSession, HudPanel and SpriteRenderer are read through
 * get.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race and its HUD: a player's route into a race, then the race stepped by the test.
 */
public class RaceJobsTest extends GameTestBase {
	/**
	 * RGB values compared with alpha stripped; GREEN matches the 0xFF00FF00 pixels of the setup
	 * images.
	 */
	static final int GREEN = 0xFF00, RED = 0xFF0000, WHITE = 0xFFFFFF, PATH = 0x577BBF;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		startGame();
		// A career that unlocked three tracks; no sprite art ships, so rev segments (109..118) and
		// damage overlays (106..108) get green rows of 1..10 and 1..3 pixels to be counted.
		RaceSession.stage = 3;
		// i 0..9 gives rev images 1..10 pixels wide; i 10..12 gives ids 106..108 widths 1..3, e.g.
		// i = 10 gives id 106, width 1.
		for (int i = 0; i < 13; i++) {
			int[] px = new int[i < 10 ? i + 1 : i - 9];
			Arrays.fill(px, 0xFF00FF00);
			((Hashtable) get(SpriteRenderer.class, "sprites")).put(i < 10 ? HudPanel.revSegmentIds[i] : 96 + i, Image.createRGBImage(px, px.length, 1, false));
		}
	}

	/**
	 * A nonzero menuMode byte means a popup is open over the race screens.
	 */
	static boolean popup() {
		return (Byte) get(RaceSession.class, "menuMode") != 0;
	}

	static void next(int key, int screen) {
		// First drains queued events and dismisses any popup with FIRE, so the key below reaches
		// the screen itself.
		waitFor(() -> {
			if (RaceSession.queueSize == 0 && !popup()) return true;
			if (popup()) press(FIRE);
			return false;
		});
		press(key);
		waitFor(() -> RaceSession.screenState == screen && GameScreen.instance.mode == 3);
	}

	// Quick race on track t, then the MIDlet paused as a phone does: nothing ticks the race, the test steps it.
	static void race(int t) throws Exception {
		toMainMenu();
		choose("Quick race");
		// Menu 12 lists the tracks; pressing DOWN t times selects track t.
		waitFor(() -> menuId() == 12);
		for (int i = 0; i < t; i++) press(DOWN);
		press(FIRE);
		// Screens 2, 4 then 1 lead into the race; next waits for each one.
		waitFor(() -> RaceSession.screenState == 2 && GameScreen.instance.mode == 3);
		next(LEFT_SOFT, 4);
		next(FIRE, 1);
		freeze();
	}

	/**
	 * Once paused, the race only moves when a test calls update, so each assertion sees an exact
	 * state.
	 */
	static void freeze() {
		GameMidlet.midlet.pauseApp();
		idle();
	}

	static void step(int ms) {
		// Steps in whole 50 ms updates, so a value that is not a multiple of 50 runs over, e.g.
		// 125 gives 150.
		for (; ms > 0; ms -= 50) GameState.update(50);
	}

	/**
	 * Runs the start countdown until startPhase reaches 0, i.e. until the race is live.
	 */
	static void go() {
		while (GameState.startPhase > 0) GameState.update(50);
	}

	static TrackData me() {
		return GameState.playerCar;
	}

	static void to(TrackData c, float d) {
		// Moves the car to the absolute distance d by advancing it by the difference.
		c.advance(d - c.distance);
	}

	/**
	 * Press and release together, for keys that act once per press.
	 */
	static void key(int code) {
		GameScreen.gameField.keyPressed(code);
		GameScreen.gameField.keyReleased(code);
	}

	static Image frame() {
		Image i = Image.createImage(128, 160);
		GameState.render(i.getGraphics());
		return i;
	}

	static int[] mask(Image a, int x, int y, int w, int h, int rgb) {
		int[] px = new int[w * h];
		a.getRGB(px, 0, w, x, y, w, h);
		// 1 where the pixel's RGB equals rgb, else 0.
		for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFFFFFF) == rgb ? 1 : 0;
		return px;
	}

	static int count(Image a, int x, int y, int w, int h, int rgb) {
		return Arrays.stream(mask(a, x, y, w, h, rgb)).sum();
	}

	// Whether frame a shows s in font f at x, y: its pixels of f's colour are those of s drawn alone.
	static boolean shows(Image a, GameFont f, String s, int x, int y) {
		Image b = Image.createImage(128, 160);
		Graphics g = b.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		f.drawString(x, y, s, 0, g);
		// Two extra columns of margin; the height is clipped so the region stays inside the
		// 160-pixel frame.
		int w = f.stringWidth(s, 0) + 2, h = Math.min(f.font.getHeight(), 160 - y);
		// Equal masks also require no other pixel of f's colour in that region.
		return Arrays.equals(mask(a, x, y, w, h, f.color), mask(b, x, y, w, h, f.color));
	}

	@Test
	public void countdownIconsRunFromFourThenTheClockStartsAtZeroAndResumingCountsDownAgain() throws Exception {
		race(0);
		GameState.update(50);
		assertEquals(4, GameState.startPhase);
		// Indexed by startPhase; phase 0 is never reached inside the loop.
		int[] icons = { -1, 125, 123, 124, 126 };
		for (int ov = GameState.overlayTimer; GameState.startPhase > 0; ov -= 50) {
			int p = GameState.startPhase;
			// overlayTimer stays within its phase's second, e.g. phase 3 needs 2000 < ov <= 3000.
			assertTrue(ov > p * 1000 - 1000 && ov <= p * 1000);
			assertEquals(ov, GameState.overlayTimer);
			assertEquals(icons[p], get(HudPanel.class, "pendingIcon"));
			assertEquals(0, GameState.raceTime);
			GameState.update(50);
		}
		assertEquals(-1, get(HudPanel.class, "pendingIcon"));
		// The clock only runs once the countdown is over: 100 ms later it reads 100 and draws
		// "0:00.1".
		GameState.update(100);
		assertEquals(100, GameState.raceTime);
		assertEquals(0, GameState.overlayTimer);
		assertTrue(shows(frame(), GameState.digitFont, "0:00.1", HudPanel.tickXs[0], HudPanel.rowTextY));
		TrackData c = me();
		// Resuming returns to the main menu; Continue brings back the same car with a fresh
		// countdown and the race time kept.
		GameMidlet.midlet.startApp();
		waitFor(() -> menuId() == 0);
		choose("Continue");
		waitFor(() -> GameScreen.instance.mode == 3);
		assertSame(c, me());
		assertTrue(GameState.startPhase > 0);
		assertEquals(100, GameState.raceTime);
	}

	@Test
	public void throttleBrakeAndGearKeysDriveTheSpeedAndTheHudFollows() throws Exception {
		race(0);
		go();
		GameScreen.gameField.keyPressed(UP);
		step(3000);
		float v = me().speed;
		// Three seconds of throttle from rest in gear 0 ends between 15 and 20.
		assertTrue(v > 15 && v <= 20);
		hud(frame());
		// Key code -4 raises the gear from 0 to 1, and acceleration continues beyond the earlier
		// speed.
		key(-4);
		assertEquals(1, GameState.gear);
		step(1000);
		assertTrue(me().speed > v + 5);
		hud(frame());
		GameScreen.gameField.keyReleased(UP);
		GameScreen.gameField.keyPressed(DOWN);
		v = me().speed;
		step(500);
		GameScreen.gameField.keyReleased(DOWN);
		// Braking for 500 ms takes off 17.5, i.e. 3.5 per 100 ms.
		assertEquals(v - 17.5f, me().speed, 0.01f);
		hud(frame());
	}

	static void hud(Image a) {
		int v = (int) me().speed, g = GameState.gear;
		// Speed is shown as speed * 2.09, cut to 3 digits: v = 20 gives 41, "0041", shown "041".
		String kmh = "00" + (int) (v * 2.09f);
		assertTrue(shows(a, GameState.digitFont, kmh.substring(kmh.length() - 3), HudPanel.speedX, HudPanel.speedY));
		// Gears are shown one-based.
		assertTrue(shows(a, GameState.digitFont, "" + (g + 1), HudPanel.gearX, HudPanel.gearY));
		float r = v / me().maxSpeeds[g];
		int revs = count(a, HudPanel.hubX, HudPanel.hubY, 12, 1, GREEN);
		// Lit green pixels in the 12-pixel row at the hub must lie between floor(9r) and min(9,
		// floor(10r)); r = 0.5 allows 4 or 5.
		assertTrue("revs " + revs + " at " + r, revs >= (int) (9 * r) && revs <= Math.min(9, (int) (10 * r)));
	}

	@Test
	public void gearAccelerationFadesTowardsTheGearTopWhichTheEnginePullsDownTo() throws Exception {
		race(0);
		// Parts 2 in both slots with a reloaded level give gear tops of 22 and 71.5.
		RaceSession.currentParts[0] = 2;
		RaceSession.currentParts[1] = 2;
		GameState.initLevel(0);
		go();
		TrackData c = me();
		assertEquals(22, c.maxSpeeds[0], 1e-3f);
		assertEquals(71.5f, c.maxSpeeds[3], 1e-3f);
		GameScreen.gameField.keyPressed('2');
		c.speed = 11;
		GameState.update(100);
		// From 11 in gear 0, 100 ms of throttle adds 1.35, giving 12.35.
		assertEquals(11 + 15 * 1.2f * 0.75f * 0.1f, c.speed, 1e-3f);
		// Five up-shifts stop at gear 3, the highest, and four key -3 presses bring it back to 0.
		for (int i = 0; i < 5; i++) key('6');
		assertEquals(3, GameState.gear);
		c.speed = 30;
		for (int i = 0; i < 4; i++) key(-3);
		assertEquals(0, GameState.gear);
		GameState.update(100);
		// At 30, above gear 0's top of 22, the car loses 1.5 in 100 ms even with throttle held.
		assertEquals(28.5f, c.speed, 1e-3f);
		GameScreen.gameField.keyReleased('2');
		c.speed = 10;
		GameState.update(100);
		// Coasting from 10 loses 0.4 per 100 ms, and braking a further 3.5, down to 6.1.
		assertEquals(9.6f, c.speed, 1e-3f);
		GameScreen.gameField.keyPressed('8');
		GameState.update(100);
		GameScreen.gameField.keyReleased('8');
		assertEquals(6.1f, c.speed, 1e-3f);
	}

	@Test
	public void miniMapShowsThePathOpponentsFinishLineAfterTheFirstLapAndTurnTwosRival() throws Exception {
		race(0);
		go();
		step(2000);
		Image a = frame();
		int x = HudPanel.mapX, y = HudPanel.mapY, w = HudPanel.mapWidth, h = HudPanel.mapHeight;
		// An opponent's red marker is on the minimap from the start.
		assertTrue(count(a, x, y, w, h, RED) > 0);
		to(me(), 1000);
		a = frame();
		assertTrue(count(a, x, y, w, h, PATH) > 10);
		// No white finish line while on the first lap; it appears once past path.length.
		assertEquals(0, count(a, x, y, w, h, WHITE));
		to(me(), GameState.path.length + 10);
		assertTrue(count(frame(), x, y, w, h, WHITE) > 3);
		// Sub-mode 2 with no recorded player time gives no rival to race against.
		RaceSession.subMode = 2;
		RaceSession.playerTimes[0] = -1;
		GameState.initLevel(0);
		assertFalse(GameState.rivalActive);
		go();
		// go, then 20000 ms, then one 50 ms step across the line, store a record of 20050.
		step(20000);
		float length = GameState.path.raceLength();
		to(me(), length);
		GameState.update(50);
		assertEquals(20050, TrackData.recordTime);
		waitFor(() -> RaceSession.screenState == 5 && GameScreen.instance.mode == 3);
		GameState.initLevel(0);
		// Reloading the level now brings in the rival: two cars, no opponents.
		assertTrue(GameState.rivalActive);
		assertTrue(shows(frame(), GameState.smallFont, "2", HudPanel.placeX + 15, HudPanel.placeY));
		assertEquals(0, GameState.opponents.length);
		go();
		step(150);
		assertTrue(count(frame(), x, y, w, h, RED) > 0);
		assertEquals(2, HudPanel.placeValue);
		assertEquals(2, HudPanel.carCount);
		// The rival replays the record: 150 + 19850 ms leaves it short of the line, and the next
		// 50 ms puts it exactly on it.
		step(20050 - 200);
		assertTrue(GameState.rivalCar.distance < length);
		GameState.update(50);
		assertEquals(length, GameState.rivalCar.distance, 0.01f);
	}

	@Test
	public void opponentsDriveAtTheirOwnPaceAndEachPlaceGainedOncePaysCashThatFloatsUp() throws Exception {
		race(2);
		go();
		TrackData[] o = GameState.opponents;
		float[] top = new float[3];
		// 1200 steps are 60 s; no opponent enters a new segment faster than that segment's safe
		// speed.
		for (int t = 0; t < 1200; t++) {
			GameState.update(50);
			for (int i = 0; i < 3; i++) {
				top[i] = Math.max(top[i], o[i].speed);
				assertFalse(o[i].segment != o[i].lastSegment && o[i].speed > GameState.path.safeSpeed(o[i].segment, o[i].grip));
			}
		}
		// Opponent i tops out at 50 times the skill at index 2 - i.
		for (int i = 0; i < 3; i++) assertEquals(50 * GameState.opponentSkills[2 - i], top[i], 0.1f);
		assertTrue(o[0].distance > o[1].distance && o[1].distance > o[2].distance);
		assertEquals(4, HudPanel.placeValue);
		// Per move: passing o[2] gives 3rd and 250; falling 100 behind gives 4th with the score
		// kept; passing again pays nothing; passing o[0] gives 1st and 750.
		int[] by = { 2, 2, 2, 0 }, ahead = { 50, -100, 50, 50 }, place = { 3, 4, 3, 1 }, score = { 250, 250, 250, 750 };
		for (int i = 0; i < 4; i++) {
			to(me(), o[by[i]].distance + ahead[i]);
			GameState.update(50);
			assertEquals(place[i], HudPanel.placeValue);
			assertEquals(score[i], RaceSession.score);
			frame();
		}
		// "$500" centred in the view.
		int x = (GameState.viewWidth - GameState.cashFont.stringWidth("$500", 0)) / 2;
		Image a = frame();
		assertTrue(shows(a, GameState.largeFont, "1", HudPanel.placeX, HudPanel.placeY));
		assertTrue(shows(a, GameState.smallFont, "4", HudPanel.placeX + 15, HudPanel.placeY));
		step(150);
		// 150 ms later the cash text sits 18 pixels above the time row.
		assertTrue(shows(frame(), GameState.cashFont, "$500", x, HudPanel.timeRowY - 18));
	}

	@Test
	public void cornersTakenTooFastCostHealthDownToZeroAndTheDamageOverlayFollows() throws Exception {
		race(0);
		go();
		for (int i = 0; i < 3; i++) key('6');
		TrackData c = me();
		TrackPath p = GameState.path;
		int n = 0, m = p.points.length;
		// Visits corners turning more than 40, placing the car 2 before each one on lap i / m.
		for (int i = 1; n < 5; i++) {
			if (p.turns[i % m] > 40) {
				to(c, i / m * p.length + p.starts[i % m] - 2);
				// The first corner is entered 1 below its safe speed, the later ones 1 above.
				float v = p.safeSpeed(i % m, c.grip) + (n == 0 ? -1 : 1);
				c.speed = v;
				GameState.update(50);
				// n = 0 keeps health 3, then each fast corner costs 1 until 0; the speed loses 0.2
				// and, when too fast, is halved.
				int h = Math.max(0, 3 - n++);
				assertEquals(h, c.health);
				assertEquals(n == 1 ? v - 0.2f : (v - 0.2f) / 2, c.speed, 0.01f);
				// The lit damage overlay is 3 - h pixels wide.
				assertEquals(3 - h, count(frame(), HudPanel.iconX, HudPanel.iconY, 4, 1, GREEN));
			}
		}
		assertFalse(GameState.isBonusActive());
	}

	@Test
	public void fallingMoreThanTheLimitBehindTheOnlyOpponentCountsDownAndAtZeroTheRaceIsLost() throws Exception {
		race(0);
		go();
		assertTrue(GameState.isSliderMode());
		TrackData c = me(), o = GameState.opponents[0];
		for (int k = 0; k < 2; k++) {
			while (GameState.sliderValue >= -1) GameState.update(50);
			assertEquals(4950, GameState.countdownTime);
			assertTrue(shows(frame(), GameState.largeFont, "5", HudPanel.countdownX, HudPanel.countdownY));
			// The slider maps its value to 64 + 41 * value pixels.
			assertEquals(64 + (int) (41 * GameState.sliderValue), HudPanel.sliderPos);
			// Catching the opponent on the first pass resets the countdown to 5000; the second
			// pass stays behind and it falls to 4900.
			if (k == 0) to(c, o.distance);
			GameState.update(50);
			assertEquals(5000 - 100 * k, GameState.countdownTime);
		}
		int n = 0;
		for (; c.finishTime == -1; n++) GameState.update(50);
		// From 4900, 98 steps of 50 ms reach zero and end the race.
		assertEquals(98, n);
		// finishPosition is zero-based, so 1 here means one car ahead.
		assertEquals(1, GameState.finishPosition);
		assertTrue(((int[]) get(RaceSession.class, "opponentTimes"))[0] < c.finishTime);
		waitFor(() -> RaceSession.screenState == 5 && GameScreen.instance.mode == 3);
	}

	@Test
	public void keySixLeavesToTheMainMenuWithTheRaceKeptAndTheLastLapFinishesIntoTheResults() throws Exception {
		race(0);
		TrackData c = me();
		GameScreen.gameField.keyPressed(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		assertEquals("Continue", menu().getItem(0).lines[0]);
		assertSame(c, me());
		go();
		// A zero best time is replaced by the finish time.
		RaceSession.bestTimes[0] = 0;
		int total = RaceSession.totalScore;
		// 5 short of the line, one step at speed 40 crosses it.
		to(c, GameState.path.raceLength() - 5);
		GameState.update(50);
		c.speed = 40;
		GameState.update(50);
		assertEquals(GameState.raceTime, c.finishTime);
		assertEquals(0, GameState.finishPosition);
		assertEquals(c.finishTime, RaceSession.bestTimes[0]);
		assertEquals(total + 250, RaceSession.totalScore);
		assertTrue(GameState.isBonusActive());
		TrackData o = GameState.opponents[0];
		// An unfinished opponent's time is the player's time scaled by the ratio of their
		// progress.
		assertEquals((int) (c.finishTime * c.progress / o.progress), ((int[]) get(RaceSession.class, "opponentTimes"))[0]);
		waitFor(() -> RaceSession.screenState == 5 && GameScreen.instance.mode == 3);
	}

	@Test
	public void finishedOpponentsRankAheadRunningOnesGetEstimatesAndABetterBestTimeIsKept() throws Exception {
		race(2);
		go();
		step(10000);
		TrackData c = me(), o[] = GameState.opponents;
		float length = GameState.path.raceLength();
		// A best time of 1 beats any finish, so it must stay.
		RaceSession.bestTimes[2] = 1;
		to(o[1], length - 1);
		GameState.update(50);
		assertEquals(GameState.raceTime, o[1].finishTime);
		to(c, length - 1);
		c.speed = 20;
		GameState.update(50);
		assertEquals(1, GameState.finishPosition);
		int[] order = (int[]) get(RaceSession.class, "opponentTimes");
		assertEquals(o[1].finishTime, order[1]);
		// The finished opponent keeps its real time, and the running ones get estimates after the
		// player's, in order.
		assertTrue(order[0] > c.finishTime && order[2] > order[0]);
		assertEquals(1, RaceSession.bestTimes[2]);
		waitFor(() -> RaceSession.screenState == 5 && GameScreen.instance.mode == 3);
		Menu m = ((Menu[]) get(RaceSession.class, "menus"))[0];
		// Results row 1 shows "2. " followed by text 89.
		assertEquals("2. " + SpriteRenderer.getText(89), m.getItem(1).lines[0]);
	}
}
