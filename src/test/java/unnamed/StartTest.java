/*
 * Drives the game through states 2, 4 and 6 to the main menu, then checks that RIGHT or '6' raises
 * the menu index by one and LEFT or '4' lowers it, wrapping between 0 and 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void logosLeadToTheMenuWhoseItemsCycle() throws Exception {
		waitState(2);
		waitState(4);
		waitState(6);
		assertEquals(0, game.mainMenuIndex);
		press(RIGHT);
		waitFor("item 1", () -> game.mainMenuIndex == 1);
		press('6');
		waitFor("item 2", () -> game.mainMenuIndex == 2);
		press(LEFT);
		press(LEFT);
		// From 2, two LEFT presses reach 0, so this step back must wrap to 4.
		press('4');
		waitFor("item 4 after wrapping", () -> game.mainMenuIndex == 4);
		press(RIGHT);
		waitFor("item 0 after wrapping", () -> game.mainMenuIndex == 0);
	}
}
