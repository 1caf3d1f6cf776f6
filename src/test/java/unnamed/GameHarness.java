package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import sns.GameMIDlet;

/**
 * Runs the real MIDlet in MicroEmulator's headless host inside the test JVM (one launch a JVM:
 * surefire forks a JVM a test class) and presses keys on the game as the emulator sends them.
 */
public abstract class GameHarness {
	/**
	 * Key codes as passed to keyPressed. SOFT_LEFT and SOFT_RIGHT must equal GameConfig's soft key
	 * codes to map to 18 and 19.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameScreen game;

	@BeforeClass
	public static void launch() throws Exception {
		// With the system class loader, the MIDlet's classes are the ones whose statics the tests
		// read.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "sns.GameMIDlet"}));
		// Daemon, so the emulator host does not keep the JVM alive once the tests end.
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
		// Polls every 5 ms. On a timeout, the message gives the screen state and the player's
		// position and state.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				Enemy p = game.player;
				fail("timed out waiting for " + what + " (state " + GameScreen.state + ", player " + p.posX + "," + p.posY
					+ " in state " + p.state + ")");
			}
			Thread.sleep(5);
		}
	}

	static void waitState(int state) throws Exception {
		// needsInit must be false too, so the state's set-up has already run.
		waitFor("state " + state + " (now " + GameScreen.state + ")", () -> GameScreen.state == state && !GameScreen.needsInit);
	}

	/** Reads a record, closing its store again (an open store can't be deleted). */
	static byte[] record(String store, int id) throws Exception {
		// Opened without create, so a missing store throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The first entity of that kind in a list. */
	static Enemy find(Vector list, int kind) {
		for (int i = 0; i < list.size(); i++) {
			if (((Enemy) list.elementAt(i)).kind == kind) {
				return (Enemy) list.elementAt(i);
			}
		}
		// Null when there is none; the callers do not check.
		return null;
	}

	/** Saves progress at the chapter and level, then continues it from the main menu into play. */
	static void playLevel(int chapter, int level) throws Exception {
		waitState(6);
		// The menu's set-up loads the saved progress; a drawn frame shows it is done.
		int tick = GameScreen.animTick;
		waitFor("the menu drawn", () -> GameScreen.animTick != tick);
		GameScreen.chapter = chapter;
		GameScreen.level = level;
		// Full lives and health are saved, so every test starts the level the same way.
		Enemy.lives = 4;
		game.player.health = 4;
		game.saveManager.saveProgress(game.player);
		// RIGHT moves from item 0 to continue (1).
		press(RIGHT);
		waitFor("continue", () -> game.mainMenuIndex == 1);
		press(SELECT);
		waitState(14);
		waitFor("the stage", () -> !game.loading && game.map != null);
		// A tickCount of at most 1 in state 0 means the player has just landed.
		waitFor("the player on the floor", () -> game.player.state == 0 && game.player.tickCount <= 1);
	}

	/** Leaves play through the pause menu's "back to the main menu". */
	static void backToMenu() throws Exception {
		press(SOFT_RIGHT);
		waitState(13);
		// DOWN moves to item 1, back to the main menu.
		press(DOWN);
		waitFor("the menu item", () -> game.pauseMenuIndex == 1);
		press(SELECT);
		waitState(6);
	}

	/** Puts the player at a map position, as a test's set-up, and lets it land. */
	static void putPlayer(int x, int y) throws Exception {
		Enemy p = game.player;
		// Clears the fall speed and count carried from before the move.
		p.velocityY = 0;
		p.tickCount = 0;
		p.posX = x;
		p.posY = y;
		// posX == x also checks that nothing pushed the player aside on landing.
		waitFor("the player to land", () -> p.state == 0 && p.tickCount <= 1 && p.posX == x);
	}

	/** Holds a key down until the condition holds, then lets it go. */
	static void hold(int keyCode, String what, Callable<Boolean> condition) throws Exception {
		game.keyPressed(keyCode);
		try {
			waitFor(what, condition);
		} finally {
			// The key is released even on a timeout, so later steps start with nothing held.
			game.keyReleased(keyCode);
		}
	}

	/** Presses and releases a key, then waits until the screen has polled it. */
	static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		// The release clears the direction at once, but the action stays until the screen polls
		// it.
		game.keyReleased(keyCode);
		Field action = GameBase.class.getDeclaredField("action");
		action.setAccessible(true);
		// A key that maps to no action (-1) passes at once.
		waitFor("key " + keyCode + " to be read", () -> action.getInt(game) == -1, 5000);
	}
}
