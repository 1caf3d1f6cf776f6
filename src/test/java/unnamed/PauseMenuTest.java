/*
 * The pause menu's first item opens help (state 16, menuMode 1), and SELECT there returns to it;
 * soft right resumes the same map with the player unmoved. Its second item goes to the main menu,
 * saving the level's tile flags and clearing the map, enemies and machines.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseMenuTest extends GameHarness {
	@Test
	public void pauseMenuOpensHelpResumesAndLeavesForTheMenu() throws Exception {
		playLevel(1, 0);
		Enemy p = game.player;
		hold(RIGHT, "a walk", () -> p.posX > 100);
		waitFor("the walk to stop", () -> p.state == 0);
		int x = p.posX;
		TileMap map = game.map;

		press(SOFT_RIGHT);
		waitState(13);
		press(SELECT);
		waitState(16);
		assertEquals(1, game.menuMode);
		press(SELECT);
		waitState(13);
		press(SOFT_RIGHT);
		waitState(14);
		assertSame(map, game.map);
		assertEquals(x, p.posX);

		press(SOFT_RIGHT);
		waitState(13);
		press(DOWN);
		waitFor("the second item", () -> game.pauseMenuIndex == 1);
		press(SELECT);
		waitState(6);
		// The level's tile flags are written to record 1 of chapter 1's level store before the map
		// is dropped.
		assertArrayEquals(TileMap.getTileFlags(), record("level_1", 1));
		assertNull(game.map);
		assertEquals(0, game.enemies.size());
		assertEquals(0, GameScreen.machines.size());
	}
}
