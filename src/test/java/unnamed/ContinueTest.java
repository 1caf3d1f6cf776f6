/*
 * Selecting the main menu's second item continues: here it shows the story screen (state 12) for
 * chapter 1, then the 100-tile-wide first map, while a saved chapter 2 level 2 loads that
 * 56-tile-high map with track 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameHarness {
	@Test
	public void continueLoadsTheSavedLevelOrStartsANewGame() throws Exception {
		waitState(6);
		press(RIGHT);
		waitFor("continue", () -> game.mainMenuIndex == 1);
		press(SELECT);
		waitState(12);
		assertEquals(1, GameScreen.chapter);
		assertEquals(4, Enemy.lives);
		press(SOFT_RIGHT);
		waitState(14);
		waitFor("the stage", () -> !game.loading && TileMap.mapWidth == 100);
		backToMenu();

		playLevel(2, 2);
		assertEquals(56, TileMap.mapHeight);
		assertEquals(2, GameScreen.musicPlayer.currentTrack);
	}
}
