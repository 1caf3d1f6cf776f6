package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Used to play background music.
 */
public final class MusicPlayer
{
	public Player player;
	public static boolean musicEnabled = GameConfig.musicOn;
	public int currentTrack;
	public static String[][] trackPaths = {
			{"/Snd/menu.mid", "audio/midi"},
			{"/Snd/level1.mid", "audio/midi"},
			{"/Snd/level2.mid", "audio/midi"},
			{"/Snd/level3.mid", "audio/midi"},
			{"/Snd/level4.mid", "audio/midi"},
			{"/Snd/pass.mid", "audio/midi"},
			{"/Snd/shop.mid", "audio/midi"}
        };

	public MusicPlayer()
	{
		// Loads the menu track so player is set before isPlaying or resume are called.
		loadTrack(0);
	}

	public static void setMusicEnabled(boolean enabled)
	{
		musicEnabled = enabled;
	}

	private void loadTrack(int track)
	{
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[track][0]), trackPaths[track][1]);
			player.prefetch();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Plays the given music, looping if needed
	 * @param track The index of the track to play
	 * @param looping Should this track continuously play
	 */
	public final void playTrack(int track, boolean looping)
	{
		currentTrack = track;

		// The track index is stored even when music is off, so it can be played when enabled.
		if (!musicEnabled) {return;}

		// The old player is stopped and closed, and a new one loaded for each call.
		stop();
		if (player != null) {player.close();}
		loadTrack(track);

		VolumeControl volCtrl = (VolumeControl)player.getControl("VolumeControl");
		volCtrl.setLevel(100);

		try
                {
			// Non-looping tracks play once.
			player.setLoopCount(looping ? -1 : 1);

			player.start();
		}
		catch (Exception x2)
		{
			x2.printStackTrace();
		}
	}
	/**
	 * Resumes playing the current track.
	 */
	public final void resume()
	{
		try
		{
			if (!musicEnabled){return;}

			player.start();
		}
		catch (IllegalStateException x)
		{
			x.printStackTrace();
		}
		catch (MediaException x)
		{
			x.printStackTrace();
		}
	}	
	public final boolean isPlaying()
	{
		// Throws if the track failed to load and player is null.
		if (player.getState() == Player.STARTED)
			return true;

		return false;
	}

	public final void stop()
	{
		if (player == null)         {
                        return;
                }

		try
		{
			player.stop();
		} 
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
}
