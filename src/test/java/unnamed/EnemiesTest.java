package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest extends GameHarness {
	@Test
	public void enemiesPropsAndPickupsActOnThePlayer() throws Exception {
		playLevel(1, 0);
		Enemy p = game.player;

		// landing on the walker kills it, and it is removed
		Enemy bug = find(game.enemies, 20);
		// Dropped from y 40 onto the walker, a stomp that costs no health.
		putPlayer(bug.posX, 40);
		waitFor("the stomp", () -> bug.state == 5);
		assertEquals(4, p.health);
		waitFor("the walker's removal", () -> !game.enemies.contains(bug));

		// walking into the other one costs health and blinks the player invincible
		Enemy monkey = find(game.enemies, 18);
		putPlayer(monkey.posX - 60, 100);
		hold(monkey.posX > p.posX ? RIGHT : LEFT, "the contact", () -> p.health == 3);
		// The blink timer is set on the hit.
		assertTrue(p.timer > 20);
		// While blinking, further contact costs no health.
		Thread.sleep(100);
		assertEquals(3, p.health);

		// the life pickup adds health, with its floating text
		Enemy life = find(GameScreen.pickups, 33);
		putPlayer(life.posX - 30, 100);
		hold(RIGHT, "the pickup", () -> !GameScreen.pickups.contains(life));
		assertEquals(4, p.health);
		// The floating text is a game string and must match exactly.
		assertEquals("生命+1", ((FloatText) GameScreen.floatingTexts.lastElement())._text);

		// the spring throws the player up
		Enemy spring = find(GameScreen.machines, 14);
		putPlayer(spring.posX, 40);
		// -20 is the spring's throw speed.
		waitFor("the throw", () -> p.velocityY == -20 && p.posY < 40);

		// the spikes hurt
		Enemy spikes = find(GameScreen.machines, 10);
		// The spikes only hurt once the blink is over.
		waitFor("the end of the blink", () -> p.timer <= 0);
		putPlayer(spikes.posX - 30, 100);
		hold(RIGHT, "the spikes", () -> p.health == 3);

		// the platform across carries the player
		Enemy across = find(GameScreen.machines, 41);
		p.posX = across.posX;
		p.posY = across.posY - 30;
		// Standing on the platform puts the player's posY 8 above the platform's.
		waitFor("the platform under the player", () -> p.state == 0 && p.posY == across.posY - 8);
		int start = p.posX;
		waitFor("the ride", () -> Math.abs(p.posX - start) > 8 && p.posY == across.posY - 8);

		// in chapter 2 an alpaca turns at a wall, and the turtle shoots when the player is level with it
		backToMenu();
		playLevel(2, 0);
		Enemy alpaca = find(game.enemies, 21);
		waitFor("a turn at the wall", () -> !alpaca.facingRight);
		// The turn happens before tile 28, at the wall.
		assertTrue(alpaca.posX < 28 * 16);
		Enemy turtle = find(game.enemies, 26);
		putPlayer(turtle.posX - 100, 200);
		waitFor("a shot", () -> GameScreen.bullets.size() > 0);
		// Kind 101 is the turtle's shot.
		assertEquals(101, ((Enemy) GameScreen.bullets.elementAt(0)).kind);
	}
}
