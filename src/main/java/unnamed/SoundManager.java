/*
 * Multi-channel sound engine built on MMAPI players. Callers push requests into a small fixed-size
 * command queue per channel, and updateChannels later drains each queue in order, acting on that
 * channel's Player. The queues are shared between callers and the draining side, so pushRequest
 * and popRequest are synchronized on the class. Draining runs either in the update thread's run
 * loop or directly from startUpdateThread outside thread mode. Per-channel arrays keep each
 * channel's player, state, sound, priority, volume and loop count between commands.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable
{ 
	// Number of sound channels.
	private static final int CHANNELS = GameConfig.soundChannels;

	/**
	 * Capacity of each channel's queue; each slot holds five ints, so the queue array spans
	 * CHANNELS * 7 * 5 entries.
	 */
	private static final int SQUEUE_SIZE = 7;
	
	// Master volume, combined with each request's own volume.
	public static int volume;
	
	// Internal sound settings
	private static boolean enabled = false;
	
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static int[] soundDurations;
	
	// Internal data for sound channels
	private static Player[] players;	// Current sound player, for each channel
	private static Player[] cachedPlayers;
	private static long[] startTimes;
	private static int[] currentSounds;// Current sound handle, for each channel
	private static int[] playCounts;// Priority of the last played request, for each channel
	private static int[] channelStates;// 0: not prepared; 1: prepared, not playing; 2: playing; 3: paused
	private static int[] channelVolumes;
	private static int[] loopCounts;

	// Internal data for command queue
	private static int[] queue;
	private static int[] queueHead;// Location of the sound command to execute next
	private static int[] queueSize;// Number of sound commands in the queue
	
	// Internal data for thread
	private static Thread updateThread;
	
	// Queue commands
	private static final int SQUEUE_PREPARE = 1;
	private static final int SQUEUE_UNPREPARE = 2;
	private static final int SQUEUE_PLAY = 3;
	private static final int SQUEUE_STOP = 4;
	private static final int SQUEUE_PAUSE = 5;
	private static final int SQUEUE_RESUME = 6;
	
	/**
	 * Folds any index into 0..6 by repeated steps of 7, e.g. 9 becomes 2 and -1 becomes 6, so head
	 * + size and tail - i - 1 can run past either end.
	 */
	private static int wrapIndex(int idx)
	{
		while (idx >= SQUEUE_SIZE)
			idx -= SQUEUE_SIZE;
		
		while (idx < 0)
			idx += SQUEUE_SIZE;
		
		return idx;
	}

	/**
	 * Each channel owns seven consecutive five-int slots, so channel 1, slot 2 starts at 35 + 10 =
	 * 45.
	 */
	private static int queueOffset(int channel, int index)
	{
		return (channel*SQUEUE_SIZE*5) + (index * 5);
	}

	/**
	 * Reads a field of the head entry, the command about to run: 0 type, 1 sound id, 2 priority, 3
	 * volume, 4 loop count.
	 */
	private static int getQueueField(int channel, int index)
	{

		return queue[queueOffset(channel, queueHead[channel]) + index];
	}

	private static synchronized void pushRequest(int channel, int type, int id, int priority, int volume, int loopAmount)
    {
        if (!enabled)
            return;

        // A full queue drops the new request, so it never wraps onto the head slot.
        if (queueSize[channel] >= SQUEUE_SIZE)
        {
            GameBase.debugAssert(false, "SndQueue_Push: Too many sound requests given before Snd_Update!");
            return;
        }

        int head = queueHead[channel];
        int size = queueSize[channel];
        int tail = wrapIndex(head + size);

        //Check for existing commands that should get overwritten
        for (int i = 0; i < size; i++)
        {
            // i = 0 is the newest entry, just before tail; e.g. head 5 and size 3 give tail 1, and
            // the loop visits 0, 6 and 5.
            int index = wrapIndex(tail - i - 1);
            int offset = queueOffset(channel, index);

            // Earlier stop, pause, resume and unprepare entries of the same type are always
            // blanked. Play and prepare entries are blanked only when their priority is at least
            // the new one's, e.g. a queued play at 5 is blanked by a new play at 3 but kept for
            // one at 7.
            if (queue[offset + 0] == type &&
               (type != SQUEUE_PLAY && type != SQUEUE_PREPARE || queue[offset + 2] >= priority))
            {
                queue[offset + 0] = 0;// Flag the command as "none".
            }
        }

        // The new entry goes into the tail slot; blanked entries still count in queueSize until
        // popped.
        int offset = queueOffset(channel, tail);
        queue[offset + 0] = type;
        queue[offset + 1] = id;
        queue[offset + 2] = priority;
        queue[offset + 3] = volume;
        queue[offset + 4] = loopAmount;

        queueSize[channel]++;
    }
	
	private static void pushCommand(int channel, int type) {
		pushRequest(channel, type, -1, -1, -1, -1);
	}
	
	/**
	 * Advances head past the entry just run; it shares the class lock with pushRequest because
	 * both change the same head and size.
	 */
	private static synchronized void popRequest(int channel)
	{
		queueHead[channel] = wrapIndex(queueHead[channel] + 1);
		queueSize[channel]--;
	}

	private static void requestStop(int channel) {
		if (!GameConfig.soundEngineOn) return;
		pushCommand(channel, SQUEUE_STOP);
	}
	
	/**
	 * Loads the head request's sound into the channel's player and leaves state 1. It keeps the
	 * current player when the playing request's stored priority is below the new one, or when the
	 * same sound is already loaded in any non-zero state.
	 */
	private static void prepareChannel(int channel) throws Exception
	{
		if (!GameConfig.soundEngineOn) return;
		int soundId = getQueueField(channel, 1);
		int playCount = getQueueField(channel, 2);

		if (channelStates[channel] == 2 && playCounts[channel] < playCount) {
			return;
		}
		if (currentSounds[channel] == soundId && channelStates[channel] != 0) {
			return;
		}
		
		releasePlayer(channel);
		
		// A cached player for the sound is reused. A player made here is not stored in
		// cachedPlayers, so releasePlayer later closes it.
		if (GameConfig.cacheSoundPlayers) {
			players[channel] = cachedPlayers[soundId];
            if (players[channel] == null) {
                players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameBase.getContentType(soundTypes[soundId]));
            }
		} else {
			players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameBase.getContentType(soundTypes[soundId]));
        }
		
		if (players[channel] == null) {
			System.out.print("    ERROR.player is null 1092");
			return;
		}
		
		if (!GameConfig.skipSoundRealize) {
			players[channel].realize();
		}
		if (!GameConfig.skipSoundPrefetch) {
			players[channel].prefetch();
		}
		channelStates[channel] = 1;
		currentSounds[channel] = soundId;
	}
	
	/**
	 * Starts only when prepareChannel leaves state 1 with a player. A request that prepare
	 * skipped, or the same sound already playing or paused on this channel, is not restarted.
	 */
	private static void playChannel(int channel) throws Exception {
		
		if (!GameConfig.soundEngineOn) return;

		prepareChannel(channel);
		
		if (channelStates[channel] != 1 || players[channel] == null) {
			return;
		}
		
		int soundId = getQueueField(channel, 1);
		int playCount = getQueueField(channel, 2);
		int loopCount = getQueueField(channel, 4);
		int channelVolume = getQueueField(channel, 3);
		
		if (loopCount == 0) {
			players[channel].setLoopCount(-1);
		} else {
			players[channel].setLoopCount(loopCount);
		}
		
		if (GameConfig.soundVolumeOn) {
			VolumeControl volCtrl = (VolumeControl)players[channel].getControl("VolumeControl");
			// E.g. request volume 80 and master volume 50 give 80 * 50 * 100 / 10000 = 40.
			volCtrl.setLevel((channelVolume * volume * 100) / 10000);
		}
		
		if (GameConfig.rewindSounds) {
			players[channel].setMediaTime(0);
		}
		
		players[channel].start();		
		channelStates[channel] = 2;
		channelVolumes[channel] = channelVolume;
		loopCounts[channel] = loopCount;
		playCounts[channel] = playCount;
		currentSounds[channel] = soundId;
		if (GameConfig.timedSounds)
            startTimes[channel] = System.currentTimeMillis();
	}
	
	/**
	 * Sets state 1 before any release, so with releaseSoundOnStop the state 0 written by
	 * releasePlayer is the final value.
	 */
	private static void stopChannel(int channel) throws Exception {
		if (players[channel] == null) return;
		
		players[channel].stop();
		channelStates[channel] = 1;
		if (GameConfig.releaseSoundOnStop) {
			releasePlayer(channel);
		}
		// A zero start time makes timed isChannelPlaying count the whole clock as elapsed, so any
		// finite loop count then reads as finished.
		if (GameConfig.timedSounds)
            startTimes[channel] = 0L;
	}
	
	/**
	 * Acts only on a playing channel. A missing player is reported and skipped; a player not in
	 * STARTED state is only reported, and stop is still called.
	 */
	private static void pauseChannel(int channel) throws Exception
	{
		if (channelStates[channel] != 2) {
			return;
        }
		if (players[channel] == null) {
			GameBase.debugAssert(false, "Snd_pauseExec.player is null 1413");
		}
		if (players[channel] == null) {
			return;
		}
		
		if (players[channel].getState() != Player.STARTED) {
			GameBase.debugAssert(false, "Snd_pauseExec.player wasn't playing");
		}
		
		players[channel].stop();
		channelStates[channel] = 3;
	}
	
	private static void resumeChannel(int channel) throws Exception {
		if (channelStates[channel] != 3) {
			return;
		}
		if (players[channel] == null) {
			GameBase.debugAssert(false, "Snd_resumeExec.player is null 1457");
		}
		if (players[channel] == null) {
			return;
		}
		
		players[channel].start();
		channelStates[channel] = 2;
	}
	
	// Starts the update thread in thread mode, otherwise updates the channels directly.
	private static void startUpdateThread()
	{
		// Thread mode, so start it if it is not running
		if (GameConfig.soundThreadMode) 
		{
			if (updateThread != null && !updateThread.isAlive()) {
				updateThread.start();
			}
		}
		// Not thread mode - run updateChannels instead
		else
		{
			updateChannels();
		}
	}
	
	private static void updateChannels()
	{
		if (!GameConfig.soundEngineOn) {
			return;
        }

		if (!enabled) {
			return;
        }

		for (int c = 0; c < CHANNELS; c++)
		{
			// Mark a playing channel as ready once its sound has finished
			if (queueSize[c] > 0 && channelStates[c] == 2){
				// Checked only while requests wait, so prepareChannel's priority test stops
				// treating a finished sound as playing; an error while checking counts as
				// finished.
				boolean isFinished = false;
				
				try {
					isFinished = !isChannelPlaying(c);
				} catch (Exception e) {
					System.out.print("Snd_update.error on channel (" + c + ")." + e);
					isFinished = true;
				}
				
				if (isFinished) {
					channelStates[c] = 1;
				}
			}
			
			// Process channel queue
			while (queueSize[c] > 0)
			{
				try
				{
					int type = getQueueField(c, 0);
					
					switch (type)
					{
						case SQUEUE_PAUSE:
							pauseChannel(c);
							break;
						case SQUEUE_PLAY:
							playChannel(c);
							break;
						case SQUEUE_PREPARE:
							prepareChannel(c);
							break;
						case SQUEUE_RESUME:
							resumeChannel(c);
							break;
						case SQUEUE_STOP:
							stopChannel(c);
							break;
						case SQUEUE_UNPREPARE:
							releasePlayer(c);
							break;
					}
				} catch (Exception e) {
					System.out.print("Snd_update.error on channel (" + c + ")." + e);
					e.printStackTrace();
				}
					
				// Every entry is popped after its handler, including a blanked type 0 that matches
				// no case or one whose handler threw, so one bad request cannot stall the queue.
				popRequest(c);
           		}
		}
	}
	
	/**
	 * Loops until updateThread becomes null and sleeps 1000 / frameDelay milliseconds between
	 * passes, e.g. 50 ms when frameDelay is 20.
	 */
	public final void run()
	{
		while (updateThread != null)
		{
			updateChannels();
			try
			{
				Thread.sleep((1000/GameConfig.frameDelay));// fps
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * In timed mode the answer comes from elapsed clock time; e.g. a 500 ms sound looped 3 times
	 * reads finished once more than 1500 ms have passed. Otherwise the player's STARTED state
	 * decides.
	 */
	private static boolean isChannelPlaying(int channel) throws Exception
	{
		if (!GameConfig.soundEngineOn) {
			return false;
		}
		if (!enabled) {
			return false;
		}

		if (players[channel] == null) {
			return false;
		}
		
		if (GameConfig.timedSounds)
		{
			int sndId = getCurrentSound(channel);
			if (sndId < 0) {
				return false;
			}
			
			long startTime = startTimes[channel];
			long currentTime = System.currentTimeMillis();
			// Expected length is duration times loop count; a loop count of 0 loops forever, so
			// it never runs out.
			long maxTime = soundDurations[sndId] * loopCounts[channel];
			
			if (loopCounts[channel] != 0 && (currentTime - startTime) > maxTime) {
				return false;
			}
		}
		else
		{
			int state = players[channel].getState();
			if (state != Player.STARTED) {
				return false;
			}
		}
		
		return true;
	}
	
	private static void releasePlayer(int channel) throws Exception {
		if (!GameConfig.soundEngineOn) {
			return;
		}
		if (!enabled) {
			return;
		}
		if (players[channel] != null) {
			players[channel].stop();
			if (!GameConfig.skipSoundPrefetch) {
				players[channel].deallocate();
			}
			// The player stays open only when caching is on and cachedPlayers holds an entry for
			// the channel's current sound. The channel drops to state 0 even when it had no
			// player.
			if (!GameConfig.cacheSoundPlayers || currentSounds[channel] < 0 || cachedPlayers[currentSounds[channel]] == null) {
				players[channel].close();
			}
			players[channel] = null;
			GameBase.onPlayerReleased();
		}
		channelStates[channel] = 0;
	}
	
	/**
	 * Queues a stop on every channel. Outside thread mode the queues drain at once through
	 * startUpdateThread; in thread mode the run loop picks them up on its next pass.
	 */
	public static void stopAll() {
		for (int i = 0; i < CHANNELS; i++) {
			requestStop(i);
		}
		
		if (!GameConfig.soundThreadMode) {
			startUpdateThread();
        }
	}
	

	
	private static int getCurrentSound(int channel) {
		if (!enabled) {
			return -1;
        }
		if (currentSounds != null) {
            return currentSounds[channel];
        }
		return -1;
	}
	
}
