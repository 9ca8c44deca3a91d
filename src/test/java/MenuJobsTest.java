import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and the menus, driven by device keys through the pages as a player drives them.
 */
public class MenuJobsTest extends GameTestBase {
	@BeforeClass
	public static void start() {
		startGame();
	}

	@Test
	public void startEndsOnTheMainMenuWithoutContinueOrMoreGames() {
		assertEquals(0, menuId());
		assertEquals(7, menu().getItemCount());
		assertEquals("Career", menu().getItem(0).lines[0]);
	}
}
