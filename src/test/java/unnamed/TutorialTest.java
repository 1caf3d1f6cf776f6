/*
 * Plays the tutorial from the main menu: after states 6, 12 and 14 and the stage loading, holding
 * RIGHT opens a three-page talk, then hints appear as the player is placed before each trigger.
 * tutorialIndex counts finished pages and hints, ending at 5 with the tutorial off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TutorialTest extends GameHarness {
	@Test
	public void theKeeperTalksAndTheTriggersShowTheirHints() throws Exception {
		waitState(6);
		press(SELECT);
		waitState(12);
		press(SOFT_RIGHT);
		waitState(14);
		// Holding keys before loading ends and the player reaches state 0 could miss the trigger.
		waitFor("the stage", () -> !game.loading && game.player.state == 0);
		Enemy p = game.player;

		hold(RIGHT, "the keeper's talk", () -> GameScreen.tutorialMode == 1);
		assertEquals(0, GameScreen.tutorialIndex);
		press(SELECT);
		waitFor("page 2", () -> GameScreen.tutorialIndex == 1);
		press(SOFT_LEFT);
		waitFor("page 3", () -> GameScreen.tutorialIndex == 2);
		press(SOFT_RIGHT);
		// Each of SELECT, SOFT_LEFT and SOFT_RIGHT turns one page, so the third press ends the
		// talk with index 3.
		waitFor("the end of the talk", () -> GameScreen.tutorialMode == 0);
		assertEquals(3, GameScreen.tutorialIndex);

		hold(RIGHT, "the crouch hint", () -> GameScreen.tutorialMode == 2);
		waitFor("the hint to pass", () -> GameScreen.tutorialMode == 0 && GameScreen.tutorialIndex == 4);

		// Moves the player to x 392, y 300 so walking right next meets the wall jump hint.
		putPlayer(24 * 16 + 8, 300);
		hold(RIGHT, "the wall jump hint", () -> GameScreen.tutorialMode == 2);
		waitFor("the hint to pass", () -> GameScreen.tutorialMode == 0 && GameScreen.tutorialIndex == 5);

		putPlayer(35 * 16, 100);
		hold(RIGHT, "the enemy hint", () -> GameScreen.tutorialMode == 2);
		waitFor("the tutorial's end", () -> !GameScreen.tutorialActive);
		assertEquals(5, GameScreen.tutorialIndex);
		// The player must not have passed x 720 (45 * 16) by the time the tutorial ends.
		assertFalse(p.posX > 45 * 16);
	}
}
