package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import sns.GameMIDlet;

/**
 * Runs the real MIDlet in MicroEmulator's headless host inside the test JVM (one launch a JVM:
 * surefire forks a JVM a test class) and presses keys on the game as the emulator sends them.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameScreen game;

	@BeforeClass
	public static void launch() throws Exception {
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "sns.GameMIDlet"}));
		host.setDaemon(true);
		host.start();
		waitFor("the MIDlet's game screen", () -> GameMIDlet._game != null);
		game = GameMIDlet._game;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, 30000);
	}

	static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static void waitState(int state) throws Exception {
		waitFor("state " + state + " (now " + GameScreen.state + ")", () -> GameScreen.state == state && !GameScreen.needsInit);
	}

	/** Presses and releases a key, then waits until the screen has polled it. */
	static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Field action = GameBase.class.getDeclaredField("action");
		action.setAccessible(true);
		waitFor("key " + keyCode + " to be read", () -> action.getInt(game) == -1, 5000);
	}
}
