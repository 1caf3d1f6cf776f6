/*
 * Checks that chapter 3's stage plays track 3 and loops it, that hiding the canvas pauses the game
 * and the music, and that loading a new stage closes the old player and starts its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import sns.GameMIDlet;

public class MusicTest extends GameHarness {
	@Test
	public void stagesPlayTheirTrackAndHidingPauses() throws Exception {
		playLevel(3, 0);
		MusicPlayer music = GameScreen.musicPlayer;
		assertEquals(3, music.currentTrack);
		waitFor("the chapter's track", () -> music.player.getState() == Player.STARTED);
		long start = music.player.getMediaTime();
		// Looping shows as the media time falling below its start or running past the track's
		// duration while the player stays started.
		waitFor("the track to loop past its end", () -> music.player.getMediaTime() < start
			|| music.player.getMediaTime() > music.player.getDuration());
		assertEquals(Player.STARTED, music.player.getState());

		// Making another screen current hides the canvas, which puts the game in the pause menu
		// (state 13) with the music stopped.
		GameMIDlet.display.setCurrent(new Form("away"));
		waitState(13);
		assertTrue(!music.isPlaying());
		// Showing the game screen again starts the music again.
		GameMIDlet.SetLowScreen();
		waitFor("the music again", () -> music.isPlaying());

		press(SOFT_RIGHT);
		waitState(14);
		backToMenu();
		Player old = music.player;
		press(RIGHT);
		waitFor("continue", () -> game.mainMenuIndex == 1);
		press(SELECT);
		// The loading screen (state 4) stops the old track first, and the new stage then plays
		// through a player of its own.
		waitFor("the loading screen to stop the music", () -> GameScreen.state == 4 && !music.isPlaying());
		waitFor("the stage's own player", () -> music.player != old && music.isPlaying());
		assertEquals(Player.CLOSED, old.getState());
	}
}
