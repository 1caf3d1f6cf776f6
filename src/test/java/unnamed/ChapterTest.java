/*
 * Ends each chapter in turn, starting each from a level saved through playLevel: chapter 1 by
 * walking off its right edge, chapters 2 and 3 by beating their boss. Each end passes through
 * state 4 and saves the next chapter number, which savedChapter reads back. The end of chapter 3
 * shows story 1 and saves chapter 1 again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ChapterTest extends GameHarness {
	static int savedChapter() throws Exception {
		// The third int of record 1 is the chapter; the two ints before it are skipped.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("XXXX", 1)));
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	/** Beats the stage's boss by landing on it, as often as its health takes. */
	static void beatBoss(int kind) throws Exception {
		Enemy boss = find(game.enemies, kind);
		boss.health = 1;
		Enemy p = game.player;
		waitFor("the boss's defeat", () -> {
			// The player is put back above the boss only while it stands in state 0, so each
			// landing finishes before the next drop.
			if (boss.state != 5 && p.state == 0) {
				p.posX = boss.posX;
				p.posY = boss.posY - 60;
			}
			return boss.state == 5;
		});
	}

	@Test
	public void chapterEndsLeadToTheNextChapterAndTheLastToTheStory() throws Exception {
		playLevel(1, 0);
		Enemy p = game.player;
		p.posX = 95 * 16;
		p.posY = 100;
		hold(RIGHT, "the end of the chapter", () -> GameScreen.transitionTimer > 0);
		waitState(4);
		byte[] flags = TileMap.getTileFlags();
		assertArrayEquals(flags, record("level_1", 1));
		assertEquals(2, savedChapter());
		waitState(14);
		waitFor("chapter 2", () -> !game.loading && GameScreen.chapter == 2 && TileMap.mapWidth == 60);

		backToMenu();
		playLevel(2, 1);
		beatBoss(44);
		waitState(4);
		assertEquals(3, savedChapter());
		waitState(14);
		waitFor("chapter 3", () -> !game.loading && GameScreen.chapter == 3 && GameScreen.level == 0);

		backToMenu();
		playLevel(3, 2);
		beatBoss(46);
		waitState(4);
		waitState(12);
		assertEquals(1, game.storyId);
		assertEquals(1, savedChapter());
		press(SOFT_RIGHT);
		waitState(6);
	}
}
