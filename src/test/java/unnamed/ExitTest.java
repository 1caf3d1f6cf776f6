/*
 * Selecting the main menu's last item, one LEFT wrap from the first, clears the MIDlet instance,
 * and animTick then stays unchanged over 200 ms, so no more frames run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sns.GameMIDlet;

public class ExitTest extends GameHarness {
	@Test
	public void exitDestroysTheMidlet() throws Exception {
		waitState(6);
		press(LEFT);
		waitFor("exit", () -> game.mainMenuIndex == 4);
		press(SELECT);
		waitFor("the MIDlet's end", () -> GameMIDlet._inst == null);
		int tick = GameScreen.animTick;
		Thread.sleep(200);
		assertEquals(tick, GameScreen.animTick);
	}
}
