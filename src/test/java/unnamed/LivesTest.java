/*
 * Putting the player at tile column 70 drops it off the map: with two lives one is lost and the
 * stage restarts at x 64. With the last life the screen fades, story 2 shows, lives go back to 4
 * and continue is no longer offered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest extends GameHarness {
	@Test
	public void fallingOffTheMapTakesALifeAndTheLastEndsTheGame() throws Exception {
		playLevel(1, 0);
		Enemy.lives = 2;
		Enemy p = game.player;
		p.posX = 70 * 16;
		p.posY = 100;
		waitFor("the restart", () -> GameScreen.state == 4);
		assertEquals(1, Enemy.lives);
		waitState(14);
		waitFor("the stage", () -> !game.loading && p.posX == 64);
		assertEquals(1, Enemy.lives);

		p.posX = 70 * 16;
		p.posY = 100;
		waitFor("the fade", () -> game.playerDead && game.fadeHeight > 10);
		assertEquals(0, Enemy.lives);
		waitState(4);
		waitState(12);
		assertEquals(2, game.storyId);
		assertEquals(4, Enemy.lives);
		assertTrue(!game.canContinue);
		press(SOFT_RIGHT);
		waitState(6);
	}
}
