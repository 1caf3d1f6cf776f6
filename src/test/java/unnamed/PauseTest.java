/*
 * Soft left pauses play in state 9, and either SELECT or soft right resumes it in state 14 with
 * the same map, so pausing never reloads the stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest extends GameHarness {
	@Test
	public void pauseHoldsThePlayUntilAKey() throws Exception {
		playLevel(1, 0);
		Enemy p = game.player;
		TileMap map = game.map;
		game.keyPressed(RIGHT);
		waitFor("a walk", () -> p.posX > 100);
		press(SOFT_LEFT);
		waitState(9);
		int x = p.posX;
		// RIGHT is still held during the 200 ms wait, yet the position stays at x, so a held
		// direction does nothing while paused.
		Thread.sleep(200);
		game.keyReleased(RIGHT);
		assertEquals(x, p.posX);
		press(SELECT);
		waitState(14);
		assertSame(map, game.map);
		assertEquals(x, p.posX);
		press(SOFT_LEFT);
		waitState(9);
		press(SOFT_RIGHT);
		waitState(14);
		assertSame(map, game.map);
	}
}
