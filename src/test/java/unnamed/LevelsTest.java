package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends GameHarness {
	/** Drops the player onto a switch and waits until it is pressed. */
	static void pressSwitch(Enemy button) throws Exception {
		Enemy p = game.player;
		p.posX = button.posX;
		p.posY = button.posY - 40;
		// animId 5 is the pressed switch.
		waitFor("the switch", () -> button.animId == 5);
	}

	static void waitLevel(int chapter, int level) throws Exception {
		// The loading state comes first, then play with the new level.
		waitState(4);
		waitState(14);
		waitFor("level " + level, () -> !game.loading && GameScreen.chapter == chapter && GameScreen.level == level);
	}

	@Test
	public void waysLeadToOtherLevelsAndTheirSwitchesWork() throws Exception {
		// chapter 1: the way on the ledge leads to level 3, whose switch drops a sun stone
		playLevel(1, 0);
		Enemy p = game.player;
		// The ledge at tile 78 leads to level 3.
		putPlayer(78 * 16 + 8, 20);
		hold(RIGHT, "the way", () -> GameScreen.exitRequested);
		waitLevel(1, 3);
		Enemy button = find(GameScreen.machines, 6);
		int pickups = GameScreen.pickups.size();
		pressSwitch(button);
		waitFor("the sun stone", () -> GameScreen.pickups.size() == pickups + 1);
		Enemy stone = (Enemy) GameScreen.pickups.lastElement();
		assertEquals(30, stone.kind);
		// The stone drops at a fixed position, not at the switch.
		assertEquals(344, stone.posX);
		assertEquals(48, stone.posY);
		putPlayer(20 * 16, 20);
		hold(RIGHT, "the stone", () -> !GameScreen.pickups.contains(stone));
		putPlayer(26 * 16, 200);
		hold(RIGHT, "the way back", () -> GameScreen.exitRequested);
		waitLevel(1, 0);
		backToMenu();

		// chapter 2 level 2, with the camera scrolled down: a block overhead stops a jump
		playLevel(2, 2);
		// The shaft floor is below row 52, and the camera has to scroll down to show it.
		waitFor("the floor of the shaft", () -> p.state == 0 && p.posY > 52 * 16);
		assertTrue(TileMap.camY > 0);
		Enemy block = find(GameScreen.machines, 2);
		int blockX = block.posX, blockY = block.posY, floor = p.posY;
		block.posX = p.posX;
		// The block is moved 48 above the player's feet for the jump, then put back.
		block.posY = floor - 48;
		int[] top = {floor};
		press(UP);
		waitFor("the landing", () -> {
			top[0] = Math.min(top[0], p.posY);
			return p.state == 0 && p.posY == floor && top[0] < floor;
		});
		// The peak must stay below the block, so the block stopped the rise.
		assertTrue("rose to " + top[0], top[0] > floor - 48);
		block.posX = blockX;
		block.posY = blockY;

		// the switch breaks the blocks on row 53
		int blocks = GameScreen.machines.size() - 1;
		// Flag 2 marks the block tiles on row 53. They turn to -1 once broken.
		assertEquals(2, TileMap.getTileFlag(9 * 16, 53 * 16 + 8));
		pressSwitch(find(GameScreen.machines, 6));
		waitFor("the blocks to break", () -> GameScreen.machines.size() == 1);
		assertEquals(4, blocks);
		assertEquals(-1, TileMap.getTileFlag(9 * 16, 53 * 16 + 8));
		hold(RIGHT, "the way back under the blocks", () -> GameScreen.exitRequested);
		waitLevel(2, 0);
		backToMenu();

		// chapter 3 level 4: each switch drops its bomb, which hits the enemy below
		playLevel(3, 4);
		// Both bombs exist from the start and only come into play when their switch is pressed.
		assertEquals(2, GameScreen.bullets.size());
		Enemy bomb = (Enemy) GameScreen.bullets.elementAt(0);
		assertEquals(64, bomb.posX);
		pressSwitch((Enemy) GameScreen.machines.elementAt(0));
		waitFor("the first bomb to fall", () -> bomb.inPlay && bomb.posY > 0);
		// Only the pressed switch's bomb is released.
		assertTrue(!((Enemy) GameScreen.bullets.elementAt(1)).inPlay);
		Enemy below = find(game.enemies, 21);
		waitFor("the bomb to hit the enemy", () -> below.state == 5);
		// The enemy is hit where it walks, left of tile 8.
		assertTrue(below.posX < 8 * 16);
	}
}
