/*
 * Help (menu item 2) and about (item 3) both open state 16: help shows pages 0 and 1, about pages
 * 2 and 3. Soft right turns forward, soft left turns back and SELECT returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {
	@Test
	public void helpAndAboutTurnPagesAndReturn() throws Exception {
		waitState(6);
		press(RIGHT);
		waitFor("item 1", () -> game.mainMenuIndex == 1);
		press(RIGHT);
		waitFor("help", () -> game.mainMenuIndex == 2);
		press(SELECT);
		waitState(16);
		assertEquals(0, game.helpPage);
		press(SOFT_RIGHT);
		waitFor("page 2", () -> game.helpPage == 1);
		press(SOFT_LEFT);
		waitFor("page 1", () -> game.helpPage == 0);
		press(SELECT);
		waitState(6);

		// Back on the menu the index starts from the first item again, so LEFT wraps to 4 before
		// about at 3.
		press(LEFT);
		waitFor("exit", () -> game.mainMenuIndex == 4);
		press(LEFT);
		waitFor("about", () -> game.mainMenuIndex == 3);
		press(SELECT);
		waitState(16);
		assertEquals(2, game.helpPage);
		press(SOFT_RIGHT);
		waitFor("page 2", () -> game.helpPage == 3);
		press(SOFT_LEFT);
		waitFor("page 1", () -> game.helpPage == 2);
		press(SELECT);
		waitState(6);
	}
}
