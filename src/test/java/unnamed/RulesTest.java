/*
 * Calls tick and the key handlers by hand after stopping the frame thread, so each state change
 * can be checked between ticks. The checks cover the save records, tile flag bounds, camera
 * clamping, sprite box mirroring, drawing into images, key mapping and when a state's set-up runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, with the frame loop stopped so that each tick and key is the test's own.
 */
public class RulesTest extends GameHarness {
	@BeforeClass
	public static void stopTheLoop() throws Exception {
		waitState(6);
		// run checks running only at the top of each pass, so clearing it lets the current tick
		// end and the thread leave its loop.
		Field running = GameBase.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(game, false);
		// Joining the thread waits up to 5 s for that last pass, so no tick from the thread
		// overlaps the tests' own.
		Field thread = GameBase.class.getDeclaredField("thread");
		thread.setAccessible(true);
		((Thread) thread.get(game)).join(5000);
		// Clears any key left from the launch so that the first test's polls start empty.
		game.resetInput();
	}

	@Test
	public void saveManagerKeepsProgressAndLevelSlots() throws Exception {
		// saveProgress stores the static lives with the given entity's health, chapter and level,
		// and loadProgress puts them back into a fresh entity.
		Enemy saved = new Enemy(0);
		Enemy.lives = 3;
		saved.health = 2;
		GameScreen.chapter = 2;
		GameScreen.level = 1;
		assertTrue(game.saveManager.saveProgress(saved));
		Enemy.lives = 0;
		GameScreen.chapter = 0;
		GameScreen.level = 0;
		Enemy loaded = new Enemy(0);
		assertTrue(game.saveManager.loadProgress(loaded));
		assertEquals(3, Enemy.lives);
		assertEquals(2, loaded.health);
		assertEquals(2, GameScreen.chapter);
		assertEquals(1, GameScreen.level);

		// Each chapter's level store holds one record for each of its levels: 4, 5, 5 and 12.
		int[] slots = {4, 5, 5, 12};
		for (int c = 1; c <= 4; c++) {
			assertEquals(slots[c - 1], records("level_" + c));
		}
		// Record ids are the level plus 1, so level 4 of chapter 3 is record 5, and record 4 keeps
		// its {1}.
		SaveManager.saveLevel(3, 4, new byte[] {7, 8});
		assertArrayEquals(new byte[] {7, 8}, record("level_3", 5));
		assertArrayEquals(new byte[] {1}, record("level_3", 4));
		// resetStores writes {1} back into the level records.
		game.saveManager.resetStores();
		assertArrayEquals(new byte[] {1}, record("level_3", 5));
	}

	@Test
	public void tileFlagsAreBoundedAndTheCameraKeepsToTheMap() {
		// Only (5, 195) reads a flag here; the other points, among them x 0, negative x, and x or
		// y at 320 (the map is 20 tiles, 320 pixels wide), give -1.
		new TileMap("/map_2_2.map", "/screen02.png");
		assertEquals(0, TileMap.getTileFlag(5, 12 * 16 + 3));
		assertEquals(-1, TileMap.getTileFlag(5, 5));
		assertEquals(-1, TileMap.getTileFlag(0, 12 * 16 + 3));
		assertEquals(-1, TileMap.getTileFlag(5, 0));
		assertEquals(-1, TileMap.getTileFlag(20 * 16, 12 * 16 + 3));
		assertEquals(-1, TileMap.getTileFlag(5, 20 * 16));
		assertEquals(-1, TileMap.getTileFlag(-5, 12 * 16 + 3));

		// The camera is clamped to 0 and to the map width less the 240-pixel view: 320 - 240 = 80
		// for x, while y stays 0 on this map.
		TileMap.setCamera(-50, -50);
		assertEquals(0, TileMap.camX);
		assertEquals(0, TileMap.camY);
		TileMap.setCamera(1000, 1000);
		assertEquals(20 * 16 - 240, TileMap.camX);
		assertEquals(0, TileMap.camY);
		// Following an entity at x 200 also gives 80, the clamped maximum.
		Enemy e = new Enemy(20);
		e.posX = 200;
		e.posY = 300;
		TileMap.followTarget(e);
		assertEquals(80, TileMap.camX);
	}

	@Test
	public void mirroringSwapsAndNegatesTheBoxEdges() {
		// A horizontal flip negates and swaps the x edges, so {-3, -20, 5, 0} becomes {-5, -20, 3,
		// 0}; a vertical flip does the same to the y edges.
		Sprite s = new Sprite();
		s.load("/mirror");
		assertArrayEquals(new int[] {-3, -20, 5, 0}, s.getClipBounds(0, false, false));
		assertArrayEquals(new int[] {-5, -20, 3, 0}, s.getClipBounds(0, true, false));
		assertArrayEquals(new int[] {-3, 0, 5, 20}, s.getClipBounds(0, false, true));
		// With both flips all four edges are swapped and negated, so {-6, -4, 2, -1} comes from a
		// box of {-2, 1, 6, 4}.
		assertArrayEquals(new int[] {-6, -4, 2, -1}, s.getCollisionBounds(0, true, true));
	}

	/**
	 * The alpha byte is masked off so that pixels compare as plain RGB.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void partsAndRegionsDrawWhereTheirOffsetAndAnchorPutThem() {
		// A 4 by 2 sheet, blue in its left half and red in its right, makes any mirroring show in
		// the pixel colours.
		Image sheet = Image.createImage(4, 2);
		Graphics sg = sheet.getGraphics();
		sg.setColor(0x0000FF);
		sg.fillRect(0, 0, 2, 2);
		sg.setColor(0xFF0000);
		sg.fillRect(2, 0, 2, 2);

		// a part with its own mirror flag flips in place, right of its offset
		Image canvas = Image.createImage(20, 10);
		// Drawn at (10, 5), the part shows red at x 10 and blue at x 13 while x 9 keeps the white
		// of a new image, so it flips within its own width, starting at its offset.
		Sprite s = new Sprite();
		s.load("/partflip");
		s.sheetImage = sheet;
		s.drawFrame(canvas.getGraphics(), 10, 5, false, false, 0, 0);
		assertEquals(0xFF0000, pixel(canvas, 10, 5));
		assertEquals(0x0000FF, pixel(canvas, 13, 5));
		assertEquals(0xFFFFFF, pixel(canvas, 9, 5));

		// an untransformed region anchored at its bottom right ends at the point
		canvas = Image.createImage(20, 10);
		// Anchored at bottom right at (10, 5), the 2 by 2 red region covers x 8 to 9 and y 3 to 4,
		// so (7, 3) and (10, 5) stay white.
		Sprite.drawRegionClipped(canvas.getGraphics(), sheet, 2, 0, 2, 2, 0, 10, 5, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(0xFF0000, pixel(canvas, 8, 3));
		assertEquals(0xFF0000, pixel(canvas, 9, 4));
		assertEquals(0xFFFFFF, pixel(canvas, 7, 3));
		assertEquals(0xFFFFFF, pixel(canvas, 10, 5));
	}

	@Test
	public void keysGiveTheirActionOnceAndHoldTheirDirection() {
		// Each pair is a key code and its action: soft keys 18 and 19, directions 1 to 4, fire 5,
		// and digits 6 plus the digit, so '9' gives 15.
		int[][] codes = {{SOFT_LEFT, 18}, {SOFT_RIGHT, 19}, {UP, 1}, {DOWN, 2}, {LEFT, 3}, {RIGHT, 4}, {SELECT, 5},
			{'1', 7}, {'3', 9}, {'0', 6}, {'9', 15}};
		for (int[] c : codes) {
			game.keyPressed(c[0]);
			game.keyReleased(c[0]);
			assertEquals("key " + c[0], c[1], game.pollAction());
			assertEquals(-1, game.pollAction());
		}
		game.keyPressed(LEFT);
		assertEquals(3, game.pollDirection());
		// '5' is action 11, which has no direction, so pressing or releasing it leaves LEFT held.
		game.keyPressed('5');
		assertEquals(3, game.pollDirection());
		game.keyReleased('5');
		assertEquals(3, game.pollDirection());
		game.keyReleased(LEFT);
		assertEquals(-1, game.pollDirection());
		game.keyPressed(RIGHT);
		// resetInput clears the held direction even while RIGHT is still down; releasing RIGHT
		// afterwards leaves -1 alone.
		game.resetInput();
		assertEquals(-1, game.pollDirection());
		assertEquals(-1, game.pollAction());
		game.keyReleased(RIGHT);
	}

	@Test
	public void aTeardownSeesTheNextStateAndTheInitComesOnTheNextTick() throws Exception {
		GameScreen.chapter = 1;
		GameScreen.level = 0;
		Enemy.lives = 4;
		game.saveManager.saveProgress(game.player);
		game.mainMenuIndex = 1;
		game.keyPressed(SELECT);
		game.keyReleased(SELECT);
		// Up to 200 ticks leave the menu for play, and the loop ends once state 14's set-up has
		// run.
		for (int i = 0; i < 200 && (GameScreen.state != 14 || GameScreen.needsInit); i++) {
			game.tick();
		}
		game.tick();
		assertEquals(14, GameScreen.state);
		assertNull(game.menuItemBg);
		// Soft right tears play down in the same tick: state becomes 13 with previousState 14, but
		// the map is kept and the pause menu's image is not made yet.
		game.keyPressed(SOFT_RIGHT);
		game.keyReleased(SOFT_RIGHT);
		game.tick();
		assertEquals(13, GameScreen.state);
		assertEquals(14, GameScreen.previousState);
		assertTrue(GameScreen.needsInit);
		assertNotNull(game.map);
		assertNull(game.menuItemBg);
		// The pause menu's set-up runs on the next tick, clearing needsInit and creating
		// menuItemBg.
		game.tick();
		assertFalse(GameScreen.needsInit);
		assertNotNull(game.menuItemBg);
	}
}
