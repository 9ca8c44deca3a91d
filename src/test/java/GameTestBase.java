import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator, headless, as the README's start command does,
 * and waits for the main menu.
 */
public abstract class GameTestBase {
	public interface Condition {
		boolean holds();
	}

	static void startGame() {
		if (GameMidlet.midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "128", "160", "--appclassloader", "system", "--propertiesjad", "GameMidlet.jad",
					"GameMidlet" });
		}
		waitFor(() -> menuId() == 0);
	}

	static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The shown menu's screen number, or -1 when no menu is shown.
	 */
	static int menuId() {
		Page page = GameMidlet.getScreen();
		return (page instanceof Menu) ? ((Menu) page).menuId : -1;
	}

	static Menu menu() {
		return (Menu) GameMidlet.getScreen();
	}

	/**
	 * Presses and releases a device key on the shown page.
	 */
	static void press(int keyCode) {
		Page page = GameMidlet.getScreen();
		page.keyPressed(keyCode);
		page.keyReleased(keyCode);
	}

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Moves the selection of the shown menu down to the row with text, and chooses it.
	 */
	static void choose(String text) {
		Menu m = menu();
		for (int i = 0; i < m.getItemCount() && !m.getItem(m.selectedIndex).lines[0].equals(text); i++) {
			press(DOWN);
		}
		assertTrue(text, m.getItem(m.selectedIndex).lines[0].equals(text));
		press(FIRE);
	}

	/**
	 * Back to the main menu, as the right soft key does from a game screen (event 8).
	 */
	static void toMainMenu() {
		GameMidlet.postEvent(8, null);
		waitFor(() -> menuId() == 0 && GameScreen.instance.mode == 2);
	}
}
