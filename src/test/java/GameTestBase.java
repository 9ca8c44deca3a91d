import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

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

	/**
	 * Waits until c holds, reading it only while the event thread is idle (see idle).
	 */
	static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 20000;
		for (idle(); !c.holds(); idle()) {
			pause(end);
		}
	}

	private static void pause(long end) {
		assertTrue("timed out", System.currentTimeMillis() < end);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits until the event thread has handled every event posted so far and those these posted in
	 * turn, and has ended the tick it was in: it posts event 1, which GameScreen ignores, and waits
	 * until the thread has taken it with nothing queued behind it. Returns at once while the thread
	 * is not running (before the start, after the exit).
	 */
	static void idle() {
		long end = System.currentTimeMillis() + 20000;
		Vector events = (Vector) get(GameMidlet.class, "events");
		for (Object marker = null; (Boolean) get(GameMidlet.class, "running"); pause(end)) {
			synchronized (events) {
				boolean queued = false;
				for (int i = 0; i < events.size(); i++) {
					queued |= marker != null && ((Object[]) events.elementAt(i))[1] == marker;
				}
				if (marker != null && !queued && events.isEmpty()) {
					return;
				}
				if (!queued) {
					marker = new Object();
					GameMidlet.postEvent(1, marker);
				}
			}
		}
	}

	static Object get(Class<?> c, String f) {
		try {
			Field x = c.getDeclaredField(f);
			x.setAccessible(true);
			return x.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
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
	 * Presses and releases a device key on the shown page, and waits until the game has handled
	 * the events that the key posted.
	 */
	static void press(int keyCode) {
		Page page = GameMidlet.getScreen();
		page.keyPressed(keyCode);
		page.keyReleased(keyCode);
		idle();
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
