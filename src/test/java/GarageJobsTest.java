/*
 * Drives the career, quick race and two-player flows through the running game. Helpers press keys
 * or post events, then wait until RaceSession's screen state, the shown menu or the saved record
 * "G" matches, reading private RaceSession fields by reflection. clear dismisses message popups
 * and returns their texts in order. finish jumps the player's car to the race length to reach the
 * results at once.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Career, quick race and two players: RaceSession's garage screens driven by keys and events.
 */
public class GarageJobsTest extends GameTestBase {
	@BeforeClass
	public static void start() {
		startGame();
	}

	/**
	 * Passes through menu 4, the menu Options also opens, back to the main menu and empties
	 * RaceSession's queue, so each test starts on the same screen.
	 */
	@Before
	public void resetGame() {
		toMainMenu();
		GameMidlet.postEvent(11, null);
		waitFor(() -> menuId() == 4);
		toMainMenu();
		RaceSession.flushQueue();
	}

	private static Object get(String name) {
		return get(RaceSession.class, name);
	}

	private static int popup() {
		return (Byte) get("menuMode");
	}

	private static int budget() {
		return (Integer) get("budget");
	}

	private static String row(int list, int i) {
		return String.join(" ", ((Menu[]) get("menus"))[list].getItem(i).lines);
	}

	private static String label() {
		return String.join(" ", RaceSession.itemLabels[0].lines);
	}

	private static String text(int id) {
		return SpriteRenderer.getText(id);
	}

	/**
	 * A record that cannot be read counts as 128 zero bytes, so waits on a byte keep polling
	 * instead of failing.
	 */
	private static byte[] record() {
		try {
			return GameMidlet.readRecord("G");
		} catch (Exception e) {
			return new byte[128];
		}
	}

	/**
	 * Big-endian int at offset at: bytes 1, 2, 3, 4 give 0x01020304.
	 */
	private static int readInt(byte[] b, int at) {
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
	}

	/**
	 * Screen state s counts only once GameScreen is in mode 3 and the game field is the shown
	 * page.
	 */
	private static void at(int s) {
		waitFor(() -> RaceSession.screenState == s && GameScreen.instance.mode == 3 && GameMidlet.getScreen() == GameScreen.gameField);
	}

	/** Dismisses the messages of the shown screen and returns their texts. */
	private static String clear() {
		StringBuilder b = new StringBuilder();
		int s = RaceSession.screenState;
		// Each pass that finds message popup 1 still on screen s records its first row with a '|'
		// and presses FIRE; the wait ends when the screen changes or the queue is empty with no
		// popup.
		waitFor(() -> {
			if (popup() == 1 && RaceSession.screenState == s) {
				b.append(row(1, 0)).append('|');
				press(FIRE);
			}
			return RaceSession.screenState != s || RaceSession.queueSize == 0 && popup() == 0;
		});
		return b.toString();
	}

	private static void careerMenu() {
		choose("Career");
		waitFor(() -> menuId() == 2);
	}

	/** From the main menu to the car choice of a new career. */
	private static void newCareer() {
		// Menu 5 appears only when a career is already saved; Yes is chosen to replace it.
		careerMenu();
		choose("New career");
		waitFor(() -> menuId() == 5 || RaceSession.screenState == 3);
		if (menuId() == 5) {
			choose("Yes");
		}
		at(3);
		clear();
	}

	/** Takes the shown car and goes through the messages (screen 6) to the garage. */
	private static String garage() {
		press(FIRE);
		at(6);
		String m = clear();
		at(2);
		clear();
		return m;
	}

	private static void careerAt(int stage) {
		newCareer();
		garage();
		RaceSession.stage = GameState.trackIndex = stage;
	}

	/** Saves a career at stage, visits the quick race (or only its menu), then Career, Continue. */
	private static void continueAt(int stage, boolean quickRace) {
		careerAt(stage);
		// Event 30 writes the record, whose byte 2 holds the stage the wait checks.
		GameMidlet.postEvent(30, null);
		waitFor(() -> record()[2] == stage);
		toMainMenu();
		choose("Quick race");
		waitFor(() -> menuId() == 12);
		if (quickRace) {
			press(FIRE);
			at(2);
		}
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		RaceSession.stage = 0;
		careerMenu();
		choose("Continue");
		waitFor(() -> GameMidlet.getScreen() == GameScreen.gameField && GameScreen.instance.mode == 3);
	}

	private static void part(int p) {
		while ((Byte) get("selectedPart") != p) {
			press(DOWN);
		}
	}

	/** From the garage: opponents, then the race, during its countdown. */
	private static void race() {
		press(LEFT_SOFT);
		at(4);
		clear();
		press(FIRE);
		at(1);
	}

	/** The player crosses the line at about time ms on the next frame. */
	private static void finish(int time) {
		TrackData p = GameState.playerCar;
		GameState.raceTime = time;
		// advance adds the step to distance, so distance lands exactly on raceLength and the next
		// frame sees the line crossed.
		p.advance(GameState.path.raceLength() - p.distance);
		GameState.startPhase = 0;
		at(5);
	}

	@Test
	public void newCareerAsksOverASavedCareerAndContinueResumesTheFirstUnwonTrack() {
		careerMenu();
		assertEquals(1, menu().getItemCount());
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		continueAt(3, false);
		assertEquals(6, RaceSession.screenState);
		assertEquals(3, GameState.trackIndex);
		toMainMenu();
		careerMenu();
		choose("New career");
		waitFor(() -> menuId() == 5);
		choose("No");
		waitFor(() -> menuId() == 2);
		// No leaves the saved stage 3 untouched; Yes below restarts at stage 0 and overwrites the
		// record.
		assertEquals(3, record()[2]);
		choose("New career");
		waitFor(() -> menuId() == 5);
		choose("Yes");
		at(3);
		assertEquals(0, RaceSession.stage);
		assertEquals(0, record()[2]);
	}

	@Test
	public void careerContinueOpensTheGarageOrTheBannerOnceAllTracksAreWon() {
		continueAt(1, false);
		assertEquals(2, RaceSession.screenState);
		toMainMenu();
		continueAt(12, false);
		// At stage 12 Continue shows screen 7 with texts 140 and 141 instead of the garage.
		assertEquals(7, RaceSession.screenState);
		assertEquals(text(140) + "|" + text(141) + "|", clear());
	}

	@Test
	public void careerContinueAfterAQuickRaceGoesBackToTheCareer() {
		continueAt(3, true);
		assertEquals(0, RaceSession.subMode);
		assertEquals(6, RaceSession.screenState);
	}

	@Test
	public void carChoiceBrowsesTheCarsKeepsTheFourthLockedAndTakesTheStartingParts() {
		newCareer();
		assertEquals(text(49), label());
		press(DOWN);
		assertEquals(text(50), label());
		press(UP);
		// Two UPs from the second car wrap round to the fourth, locked car, whose label is text
		// 156 and whose choice only shows that text.
		press(UP);
		assertEquals(text(156), label());
		press(FIRE);
		assertEquals(text(156) + "|", clear());
		assertEquals(3, RaceSession.screenState);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		at(6);
		// Two DOWNs from the fourth car wrap to the second; byte 3 of the record holds the chosen
		// car's index.
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, RaceSession.currentParts);
		assertEquals(1, record()[3]);
		assertEquals(text(108) + "|", clear());
		at(2);
	}

	@Test
	public void garageShowsPartCostsRefusesWhatTheBudgetCannotPayAndGoesOnToTheRace() {
		newCareer();
		garage();
		part(0);
		// Part labels show the next level's cost; an 8000 part against the starting budget of 200
		// is refused with text 76 and nothing is charged.
		assertEquals(text(69) + " 8000$.", label());
		press(UP);
		assertEquals(text(72) + " 3000$.", label());
		press(UP);
		assertEquals(text(71) + " 8000$.", label());
		press(FIRE);
		assertEquals(text(76) + "|", clear());
		assertEquals(200, budget());
		press(LEFT_SOFT);
		at(4);
		assertEquals("1. " + text(91) + " " + text(109), row(0, 0));
		clear();
		press(RIGHT_SOFT);
		at(2);
		clear();
		race();
		assertEquals(1, GameState.opponents.length);
	}

	@Test
	public void buyingTakesTheCostOncePerPartPerRaceAndStopsAtLevelFour() {
		newCareer();
		garage();
		race();
		finish(60000);
		// Finishing the first track at 60 seconds pays 3100: 200 + 3100 = 3300.
		assertEquals(3300, budget());
		clear();
		press(FIRE);
		at(2);
		clear();
		part(1);
		press(FIRE);
		// The confirmation shows the cost; DOWN then FIRE declines and leaves the part at level 0,
		// while FIRE FIRE accepts.
		assertEquals(text(55).replace("{0}", "3000"), row(1, 0));
		press(DOWN);
		press(FIRE);
		assertEquals(0, RaceSession.currentParts[1]);
		press(FIRE);
		press(FIRE);
		// 3300 - 3000 = 300; text 157 marks the part as bought this race, and FIRE on it then
		// opens no popup.
		assertEquals(300, budget());
		assertEquals(1, RaceSession.currentParts[1]);
		assertEquals(text(70) + " 6000$. " + text(157), label());
		press(FIRE);
		assertEquals(0, popup());
		// A part forced to level 4 shows no cost, and text 75 refuses it.
		RaceSession.currentParts[2] = 4;
		press(DOWN);
		assertEquals(text(71) + " " + text(157), label());
		press(FIRE);
		assertEquals(text(75) + "|", clear());
		press(DOWN);
		press(FIRE);
		assertEquals(text(76) + "|", clear());
		assertEquals(300, budget());
		race();
		finish(60000);
		clear();
		press(FIRE);
		at(2);
		clear();
		part(1);
		assertEquals(text(70) + " 6000$.", label());
	}

	@Test
	public void resultsRankTheRowsByTimeAndPayThePlayersPlace() {
		careerAt(6);
		race();
		TrackData[] o = GameState.opponents;
		o[0].finishTime = 50000;
		o[2].finishTime = 40000;
		// Opponent 1 has no finish time and has covered about half the race, so it ranks last,
		// after the player.
		o[1].progress = (GameState.path.raceLength() + 150) / 2;
		finish(60000);
		assertEquals("1. " + text(95) + " 00:40:00 + $4500", row(0, 0));
		assertEquals("2. " + text(97) + " 00:50:00 + $2250", row(0, 1));
		// Prizes fall by place, 4500, 2250, 1150 and 0; the third-placed player gets 200 + 1150 =
		// 1350, and the stage stays 6 without a win.
		assertTrue(row(0, 2), row(0, 2).matches("3\\. You 01:00:\\d\\d \\+ \\$1150"));
		assertTrue(row(0, 3), row(0, 3).matches("4\\. " + text(96) + " 0[12]:\\S+ \\+ \\$0"));
		assertEquals(1350, budget());
		assertEquals(6, RaceSession.stage);
		assertTrue(clear().startsWith(text(78)));
		press(FIRE);
		at(2);
	}

	@Test
	public void aLanguageChangeAfterAWinKeepsTheResultsThatContinueShowsAgainUnpaid() {
		newCareer();
		garage();
		race();
		finish(60000);
		String first = row(0, 0);
		int paid = budget();
		assertEquals(1, RaceSession.stage);
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		choose("Options");
		waitFor(() -> menuId() == 4);
		Menu options = menu();
		choose("Language");
		waitFor(() -> menuId() == 4 && menu() != options);
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		choose("Continue");
		at(5);
		assertEquals(first, row(0, 0));
		assertEquals(paid, budget());
		assertEquals(1, RaceSession.stage);
		clear();
		press(FIRE);
		at(2);
	}

	@Test
	public void aWinPaysScoreAndTuningAdvancesTheStageAndShowsTheNextTracksMessages() {
		careerAt(8);
		RaceSession.currentParts[3] = 2;
		race();
		RaceSession.score = 400;
		GameState.playerCar.health = 2;
		finish(60000);
		// With score 400, health 2 and part 3 at level 2, the win pays 9240: 200 + 9240 = 9440,
		// and stage and track move on to 9.
		assertTrue(row(0, 0), row(0, 0).matches("1\\. You 01:00:\\d\\d \\+ \\$9240"));
		assertEquals(9440, budget());
		assertEquals(9, RaceSession.stage);
		assertEquals(9, GameState.trackIndex);
		assertEquals(text(142) + "|", clear());
		press(FIRE);
		at(6);
		assertEquals(text(129) + "|" + text(130) + "|", clear());
	}

	@Test
	public void winningTheLastTrackPaysAMillionUnlocksTheFourthCarAndKeepsTheSavedSet() {
		careerAt(11);
		RaceSession.currentParts[0] = 3;
		race();
		finish(60000);
		// The last track pays 1000000 on top of 200 and unlocks the fourth car, which a new career
		// then offers as text 166.
		assertTrue(row(0, 0).endsWith("+ $1000000"));
		assertEquals(1000200, budget());
		assertTrue(RaceSession.carOwned[3]);
		clear();
		press(FIRE);
		at(7);
		assertEquals(text(140) + "|" + text(141) + "|", clear());
		toMainMenu();
		newCareer();
		press(UP);
		assertEquals(text(166), label());
		press(DOWN);
		press(FIRE);
		assertEquals(text(163), row(1, 0));
		press(DOWN);
		press(FIRE);
		at(6);
		assertArrayEquals(new byte[] { 3, 0, 1, 0 }, RaceSession.currentParts);
	}

	@Test
	public void quickRaceOffersTheWonTracksAndPaysHalfPrizes() {
		RaceSession.stage = 2;
		GameMidlet.postEvent(30, null);
		waitFor(() -> record()[2] == 2);
		choose("Quick race");
		waitFor(() -> menuId() == 12);
		assertTrue(menu().getItem(1).enabled);
		assertFalse(menu().getItem(2).enabled);
		choose(text(14));
		at(2);
		assertEquals(1, GameState.trackIndex);
		assertEquals(text(162) + "|", clear());
		race();
		finish(60000);
		// A quick race pays half the career prize, 1550 against 3100, and leaves the stage at 2.
		assertTrue(row(0, 0), row(0, 0).endsWith("+ $1550"));
		assertEquals(1750, budget());
		assertEquals(2, RaceSession.stage);
		clear();
		press(FIRE);
		waitFor(() -> menuId() == 0);
		assertEquals(7, menu().getItemCount());
	}

	@Test
	public void twoPlayersRaceInTurnsAndTheResultsRankBoth() {
		choose("Two players");
		waitFor(() -> menuId() == 12);
		assertTrue(menu().getItem(0).enabled);
		assertFalse(menu().getItem(1).enabled);
		press(FIRE);
		at(3);
		// Player 1 races first; the rival car is active in player 2's race, the ranking uses both
		// finish times and the budget stays at 200.
		assertEquals(text(159) + "|", clear());
		press(FIRE);
		at(1);
		finish(60000);
		assertEquals(text(161) + "|", clear());
		assertTrue(row(0, 0).startsWith("1. " + text(87) + " 01:00:"));
		press(FIRE);
		at(3);
		assertEquals(text(160) + "|", clear());
		press(DOWN);
		press(FIRE);
		at(1);
		assertTrue(GameState.rivalActive);
		finish(50000);
		assertTrue(row(0, 0).startsWith("1. " + text(88) + " 00:50:"));
		assertTrue(row(0, 1).startsWith("2. " + text(87) + " 01:00:"));
		assertEquals(200, budget());
		clear();
		press(FIRE);
		waitFor(() -> menuId() == 0);
	}

	@Test
	public void theCareerIsSavedAfterCarChoiceResultAndPurchaseAndContinueReturnsToTheLeftScreen() {
		newCareer();
		press(DOWN);
		garage();
		waitFor(() -> record()[3] == 1);
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		choose("Continue");
		at(2);
		race();
		TrackData car = GameState.playerCar;
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		choose("Continue");
		at(1);
		// Continue during the countdown returns to screen 1 with the very same player car object.
		assertSame(car, GameState.playerCar);
		finish(60000);
		waitFor(() -> record()[2] == 1);
		// The results save the stage in byte 2 and the budget, 3300, in bytes 4 to 7; buying part
		// 3 then sets byte 14 and leaves 300.
		assertEquals(3300, readInt(record(), 4));
		clear();
		press(FIRE);
		at(2);
		part(3);
		press(FIRE);
		press(FIRE);
		waitFor(() -> record()[14] == 1);
		assertEquals(300, readInt(record(), 4));
	}

	@Test
	public void exitSavesTheLayoutThatLoadingReadsBackFieldByField() throws Exception {
		newCareer();
		byte[][] saved = (byte[][]) get("savedParts");
		boolean[] done = (boolean[]) get("partDone");
		Field budget = RaceSession.class.getDeclaredField("budget");
		budget.setAccessible(true);
		budget.set(null, 0x01020304);
		GameScreen.hasSave = true;
		GameState.soundEnabled = false;
		RaceSession.stage = 5;
		RaceSession.selectedCar = 2;
		RaceSession.carOwned[3] = true;
		RaceSession.maxScore = 0x0A0B0C0D;
		RaceSession.totalScore = 99999;
		for (int i = 0; i < 16; i++) {
			RaceSession.currentParts[i / 4] = (byte) (i / 4 + 1);
			done[i / 4] = i / 4 % 2 == 0;
			saved[i / 4][i % 4] = (byte) (i + 1);
		}
		for (int k = 0; k < 12; k++) {
			RaceSession.bestTimes[k] = 70000 + k;
		}
		GameScreen.instance.handleCommand(4);
		byte[] r = record();
		// Bytes 0 and 1 come from hasSave and soundEnabled, 2 is the stage, 3 the car, 4 to 7 the
		// budget, then a part level and done flag pair for each of parts 0 to 3.
		assertArrayEquals(new byte[] { 1, 0, 5, 2, 1, 2, 3, 4, 1, 1, 2, 0, 3, 1, 4, 0 }, Arrays.copyOf(r, 16));
		for (int i = 0; i < 16; i++) {
			// Bytes 16 to 31 are savedParts row by row, 32 to 35 the car ownership flags, then
			// twelve best times from 36, maxScore at 84 and totalScore at 88.
			assertEquals(i + 1, r[16 + i]);
		}
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, Arrays.copyOfRange(r, 32, 36));
		for (int k = 0; k < 12; k++) {
			assertEquals(70000 + k, readInt(r, 36 + 4 * k));
		}
		assertEquals(0x0A0B0C0D, readInt(r, 84));
		assertEquals(99999, readInt(r, 88));
		// Everything is cleared before loadGame, so each value asserted after it must come from
		// the record.
		RaceSession.resetSession();
		RaceSession.clearSavedParts();
		RaceSession.resetScores();
		GameScreen.hasSave = false;
		GameState.soundEnabled = true;
		assertTrue(RaceSession.loadGame());
		assertTrue(GameScreen.hasSave);
		assertFalse(GameState.soundEnabled);
		GameState.soundEnabled = true;
		assertEquals(5, RaceSession.stage);
		assertEquals(2, RaceSession.selectedCar);
		assertEquals(0x01020304, budget());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, RaceSession.currentParts);
		assertTrue(Arrays.equals(new boolean[] { true, false, true, false }, done));
		assertEquals(16, saved[3][3]);
		assertEquals(7, saved[1][2]);
		assertTrue(RaceSession.carOwned[3]);
		assertEquals(70011, RaceSession.bestTimes[11]);
		assertEquals(0x0A0B0C0D, RaceSession.maxScore);
		assertEquals(99999, RaceSession.totalScore);
	}
}
