/*
 * Checks the player's moves on chapter 1's first level: walking turns facingRight and stops on
 * release, UP rises over 60 pixels and lands on the same floor, and the number keys jump sideways.
 * At x 279 walking right is stopped by the wall of a passage one tile high.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest extends GameHarness {
	@Test
	public void walkJumpWallJumpCrouchAndCrawl() throws Exception {
		playLevel(1, 0);
		Enemy p = game.player;
		int x = p.posX;
		hold(RIGHT, "a walk right", () -> p.posX >= x + 40);
		assertTrue(p.facingRight);
		waitFor("the walk to stop", () -> p.state == 0);
		int stopped = p.posX;
		// A 200 ms wait with no key held checks that nothing carries the player on after the walk
		// stops.
		Thread.sleep(200);
		assertEquals(stopped, p.posX);
		hold(LEFT, "a walk left", () -> p.posX <= stopped - 20);
		assertFalse(p.facingRight);
		waitFor("the walk to stop", () -> p.state == 0);

		int floor = p.posY;
		press(UP);
		waitFor("the rise", () -> p.posY < floor - 60);
		waitFor("the landing", () -> p.state == 0 && p.posY == floor);

		// the wall of the passage: a jump against it, then a press jumps away from it
		hold(RIGHT, "the wall", () -> p.posX == 279);
		// Jumping into the wall gives state 2 with turnAhead set, and a second UP in the air then
		// sends the player left, off the wall.
		press(UP);
		waitFor("the wall in the air", () -> p.state == 2 && p.turnAhead);
		press(UP);
		waitFor("the jump away from the wall", () -> p.movingLeft && !p.facingRight && p.posX < 270);
		waitFor("the landing", () -> p.state == 0 && p.posY == floor);

		int before = p.posX;
		// Number keys map to 6 plus the digit: '3' is action 9, a jump right, and '1' is action 7,
		// a jump left.
		press('3');
		waitFor("a jump right", () -> p.state == 2 && p.movingRight && p.posX > before);
		waitFor("the landing", () -> p.state == 0 && p.posY == floor);
		int mid = p.posX;
		press('1');
		waitFor("a jump left", () -> p.state == 2 && p.movingLeft && p.posX < mid);
		waitFor("the landing", () -> p.state == 0 && p.posY == floor);

		// standing, the passage one tile high stops the player; crouched it crawls through
		hold(RIGHT, "the wall", () -> p.posX == 279);
		waitFor("the walk to stop", () -> p.state == 0);
		// Crouching is state 6 with anim 5; holding RIGHT crawls in state 7 with anim 6 until past
		// x 392, the middle of column 24.
		press(DOWN);
		waitFor("a crouch", () -> p.state == 6 && p.animId == 5);
		hold(RIGHT, "a crawl through the passage", () -> p.state == 7 && p.animId == 6 && p.posX > 24 * 16 + 8);
		waitFor("the crawl to stop", () -> p.state == 6);
		press(UP);
		waitFor("standing again", () -> p.state == 0 && p.animId == 0);
	}
}
