/*
 * Drives the game from its start through every main-menu entry with simulated key presses,
 * checking menu ids, row labels, saved settings and records, and the screens restored after pause
 * and resume. The class setup times the intro once, and the first test checks that time. Each test
 * then reaches its screen through toMainMenu or openOptions and waits with waitFor for the id or
 * state it needs. Some tests seed RaceSession fields first, so the menus show known values and
 * loadGame can prove what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menus, driven by device keys through the pages as a player drives them. The
 * exit test quits the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameTestBase {
	/**
	 * Wall-clock milliseconds that startGame took, measured once before any test runs.
	 */
	static long introTime;

	@BeforeClass
	public static void start() {
		long begin = System.currentTimeMillis();
		startGame();
		introTime = System.currentTimeMillis() - begin;
	}

	/**
	 * First text line of item i in the menu now shown; item lines hold extra rows such as record
	 * times at index 1.
	 */
	static String row(int i) {
		return menu().getItem(i).lines[0];
	}

	static void openOptions() {
		toMainMenu();
		choose("Options");
		// Options is menu id 4; callers read its rows right after this returns, so the wait must
		// come first.
		waitFor(() -> menuId() == 4);
	}

	@Test
	public void a_startRunsTheIntroAndEndsOnTheMainMenu() {
		// white screen, image splash 3 s, title splash 4 s
		assertTrue("intro took " + introTime, introTime >= 7000);
		// Id 0 is the main menu; on a fresh start Career heads it and neither optional row is
		// offered.
		assertEquals(0, menuId());
		assertEquals("Career", row(0));
		for (int i = 0; i < menu().getItemCount(); i++) {
			assertFalse(row(i).equals("More games") || row(i).equals("Continue"));
		}
	}

	@Test
	public void b_mainMenuMovesChoosesAndOffersContinueWhileAGameIsUnderWay() {
		toMainMenu();
		// UP at the top does not wrap: the selection stays at 0.
		press(UP);
		assertEquals(0, menu().selectedIndex);
		press(DOWN);
		assertEquals("Quick race", row(menu().selectedIndex));
		press(UP);
		// Fire on Career opens menu 2, which holds a single row here.
		press(FIRE);
		waitFor(() -> menuId() == 2);
		assertEquals(1, menu().getItemCount());
		choose("New career");
		waitFor(() -> RaceSession.screenState == 3 && GameScreen.instance.mode == 3);
		// Leaving the race with the right soft key while it is under way makes Continue the first
		// main-menu row.
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
		assertEquals("Continue", row(0));
		choose("Continue");
		waitFor(() -> RaceSession.screenState == 3 && GameScreen.instance.mode == 3);
	}

	@Test
	public void c_soundTogglesItsLabelAndIsSaved() throws Exception {
		openOptions();
		assertEquals("Sound: on", row(2));
		choose("Sound: on");
		waitFor(() -> row(2).equals("Sound: off"));
		assertFalse(GameState.soundEnabled);
		// Byte 1 of the "G" record holds the sound flag, 0 once turned off.
		assertEquals(0, GameMidlet.readRecord("G")[1]);
		// Setting the flag in memory and then loading proves the saved value, not the live one, is
		// read back.
		GameState.soundEnabled = true;
		assertTrue(RaceSession.loadGame());
		assertFalse(GameState.soundEnabled);
		openOptions();
		assertEquals("Sound: off", row(2));
	}

	@Test
	public void d_languageReloadsTheTextsAndReturnsToOptions() {
		openOptions();
		Menu before = menu();
		choose("Language");
		waitFor(() -> menuId() == 4 && menu() != before);
		assertEquals("Language", row(1));
	}

	@Test
	public void e_resetGameIsGreyedWithoutASaveAndDeletesTheCareer() {
		RaceSession.recordStoreExists("G", true);
		GameScreen.hasSave = false;
		openOptions();
		// With no save, Reset game (row 0) is disabled, so the selection starts on row 1 and UP
		// cannot reach it.
		assertFalse(menu().getItem(0).enabled);
		// the greyed row is skipped
		assertEquals(1, menu().selectedIndex);
		press(UP);
		assertEquals(1, menu().selectedIndex);
		// Saving a career at stage 5 gives the save that enables the row.
		RaceSession.stage = 5;
		RaceSession.saveGame();
		openOptions();
		assertTrue(menu().getItem(0).enabled);
		Menu before = menu();
		choose("Reset game");
		waitFor(() -> menuId() == 4 && menu() != before);
		assertEquals(0, RaceSession.stage);
		assertFalse(RaceSession.recordStoreExists("G", false));
		assertFalse(menu().getItem(0).enabled);
	}

	@Test
	public void f_resetRecordsClearsBestTimesAndScoresAndSaves() {
		// Nonzero records are seeded so the reset has something to clear.
		RaceSession.bestTimes[4] = 61000;
		RaceSession.maxScore = 700;
		RaceSession.totalScore = 900;
		openOptions();
		Menu before = menu();
		choose("Reset records");
		waitFor(() -> menuId() == 4 && menu() != before);
		// Dirtying memory after the reset means only the saved zeros can make the sum 0.
		RaceSession.bestTimes[4] = 1;
		RaceSession.maxScore = 1;
		assertTrue(RaceSession.loadGame());
		assertEquals(0, RaceSession.bestTimes[4] + RaceSession.maxScore + RaceSession.totalScore);
	}

	@Test
	public void g_recordsListScoresAndEachTracksBestTime() {
		RaceSession.maxScore = 1200;
		RaceSession.totalScore = 0;
		RaceSession.bestTimes[0] = 83456;
		RaceSession.bestTimes[1] = 0;
		toMainMenu();
		choose("Records");
		waitFor(() -> menuId() == 13);
		// Two score rows come first, then track rows from index 2.
		assertEquals(14, menu().getItemCount());
		assertEquals("Best score: 1200", row(0));
		// A total score of 0 is shown as "-".
		assertEquals("Total score: -", row(1));
		assertEquals("1. Harbour Loop", row(2));
		// 83456 ms prints as minutes, seconds and hundredths: 1, 23 and 45 (the last millisecond
		// digit dropped).
		assertEquals("01:23:45", menu().getItem(2).lines[1]);
		// A best time of 0 shows "-".
		assertEquals("-", menu().getItem(3).lines[1]);
		press(RIGHT_SOFT);
		waitFor(() -> menuId() == 0);
	}

	@Test
	public void h_aboutShowsTheVersionOfTheJad() {
		toMainMenu();
		choose("About");
		waitFor(() -> menuId() == 10);
		assertEquals("Version 1.0.0", row(0));
	}

	@Test
	public void i_pauseAndResumeBringBackTheScreenShown() {
		openOptions();
		Menu options = menu();
		// Pausing clears the shown screen; resuming brings back the same options menu object.
		GameMidlet.midlet.pauseApp();
		assertEquals(null, GameMidlet.getScreen());
		GameMidlet.midlet.startApp();
		assertEquals(options, GameMidlet.getScreen());
		// a game screen comes back through event 8, to the main menu
		GameMidlet.postEvent(21, null);
		waitFor(() -> GameScreen.instance.mode == 3);
		GameMidlet.midlet.pauseApp();
		GameMidlet.midlet.startApp();
		waitFor(() -> menuId() == 0);
	}

	@Test
	public void z_exitSavesAndQuits() {
		toMainMenu();
		RaceSession.recordStoreExists("G", true);
		press(RIGHT_SOFT);
		waitFor(() -> RaceSession.recordStoreExists("G", false));
	}
}
