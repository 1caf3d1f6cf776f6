/*
 * Selecting the main menu's first item starts a new game: it resets lives and health to 4, turns
 * on the tutorial, saves chapter 1 level 0 and clears chapter 1's level record, then plays story 0
 * before loading the first stage.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class NewGameTest extends GameHarness {
	@Test
	public void newGamePlaysTheStoryThenTheFirstLevel() throws Exception {
		waitState(6);
		// Junk bytes in chapter 1's level 0 record show that a new game writes it back to {1}.
		SaveManager.saveLevel(1, 0, new byte[] {9, 9});
		press(SELECT);
		waitState(12);
		assertEquals(4, Enemy.lives);
		assertEquals(4, game.player.health);
		assertTrue(GameScreen.tutorialActive);
		// The progress record holds four ints; here they are 4, 4, chapter 1 and level 0.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("XXXX", 1)));
		assertEquals(4, saved.readInt());
		assertEquals(4, saved.readInt());
		assertEquals(1, saved.readInt());
		assertEquals(0, saved.readInt());
		assertArrayEquals(new byte[] {1}, record("level_1", 1));

		assertEquals(0, game.storyId);
		press(SOFT_LEFT);
		// Soft left turns pages only once openingTick has reached 90.
		waitFor("the text", () -> game.openingTick >= 90);
		int page = game.textIndex;
		press(SOFT_LEFT);
		waitFor("the next page", () -> game.textIndex == page + 1);
		press(SOFT_RIGHT);
		waitState(4);
		waitState(14);
		waitFor("the stage", () -> !game.loading);
		// The first stage starts the player at x 64 with 2 enemies, 5 machines and 4 pickups, and
		// its floor is at y 335.
		assertEquals(64, game.player.posX);
		assertEquals(2, game.enemies.size());
		assertEquals(5, GameScreen.machines.size());
		assertEquals(4, GameScreen.pickups.size());
		waitFor("the player on the floor", () -> game.player.posY == 335);
	}
}
