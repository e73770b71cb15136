/*
 * Manages sounds through static state: nine name slots, each with a MIME type taken from its file
 * extension, share one Player. init must run first. load claims a slot and builds the player only
 * if none exists. play stops the current sound, then either sounds a throttled tone or starts the
 * player, rebuilding it when it holds another slot. stop pauses and returns to ready. release
 * frees a slot and closes the player if it holds that slot.
 */
package com.ralvidor.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.ralvidor.resource.ResourceLoader;

public final class SoundPlayer
{
  // a single player is kept; it holds whichever sound was loaded or played last
  private static Player[] players;
  /**
   * The slot whose sound players[0] holds, or -1. play, stop and release compare ids against it.
   */
  private static int[] playerSoundIds;
  /**
   * Number of starts of the current player: set to 1 when the player is rebuilt and to 0 when it
   * is released.
   */
  private static int[] playCounts;
  private static String[] soundNames;
  private static String[] mimeTypes;
  private static int capacity;
  /**
   * The slot last passed to play. The device listener replays it, together with loopCount and
   * volume.
   */
  private static int currentId = -1;
  private static int loopCount;
  // 0 = not initialised, 1 = loading, 2 = ready, 4 and 5 = playing
  private static volatile int state;
  private static boolean enabled;
  private static int volume;
  private static boolean suspended = false;
  private static PlayerListener listener = new PlayerEventListener();
  private static long lastToneRequest;
  private static long lastTonePlayed;

  public static final void init(int size)
  {
    // Acts only in state 0, so a later call does not wipe the loaded slots. The slot count is
    // fixed at 9 whatever size is passed.
    if (state == 0)
    {
      capacity = 9;
      soundNames = new String[9];
      mimeTypes = new String[9];
      players = new Player[1];
      playerSoundIds = new int[1];
      playCounts = new int[1];
      for (int i = 0; i < 1; i++)
        playerSoundIds[i] = -1;
      state = 1;
    }
  }

  public static final int load(String name)
  {
    // Before init, or while a sound plays (state 4), load refuses and returns -1.
    if ((state != 1) && (state != 2))
      return -1;
    state = 1;
    int slot = -1;
    // The scan stops at the first empty slot or the first equal name, whichever comes first. A
    // slot freed by release before an existing copy of the name is filled again.
    for (int i = 0; i < capacity; i++)
    {
      if (soundNames[i] == null)
      {
        soundNames[i] = name;
        // Names with none of these extensions keep a null MIME type.
        if (name.indexOf(".mid") != -1)
          mimeTypes[i] = "audio/midi";
        else if (name.indexOf(".wav") != -1)
          mimeTypes[i] = "audio/x-wav";
        else if (name.indexOf(".amr") != -1)
          mimeTypes[i] = "audio/amr";
        else if (name.indexOf(".mp3") != -1)
          mimeTypes[i] = "audio/mpeg";
        slot = i;
        break;
      }
      if (soundNames[i].equals(name))
      {
        slot = i;
        break;
      }
    }
    // All nine slots hold other names: refused, and ready as before.
    if (slot == -1)
    {
      state = 2;
      return -1;
    }
    byte[] data = readBytes(soundNames[slot]);
    try
    {
      for (int i = 0; i < 1; i++)
      {
        // An existing player keeps its sound. The slot is only recorded, and play rebuilds the
        // player for it later.
        if (players[0] != null)
          continue;
        players[0] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[slot]);
        players[0].realize();
        players[0].prefetch();
        playerSoundIds[0] = slot;
        break;
      }
    }
    catch (Throwable e)
    {
    }
    // A failure while creating the player is swallowed, so the slot number is still returned.
    state = 2;
    return slot;
  }

  public static final void play(int id, int loops, int level)
  {
    // stop turns state 4 back into 2, so a second play while a sound runs passes the check below.
    stop();
    if ((state != 2) || (!enabled))
      return;
    currentId = id;
    loopCount = loops;
    volume = level;
    if (ResourceLoader.useTones)
    {
      // tones are throttled so they do not pile up
      if (System.currentTimeMillis() - lastToneRequest > 250L)
      {
        lastToneRequest = System.currentTimeMillis();
        // Example: a tone plays at 0 ms. A call at 260 ms passes the 250 ms check and records the
        // request, but 260 is under 300, so no tone plays. A call at 520 ms passes both checks and
        // plays.
        if (System.currentTimeMillis() - lastTonePlayed > 300L)
        {
          try
          {
            // Plays MIDI note 64 for 200 ms, with level as the volume.
            Manager.playTone(64, 200, level);
            lastTonePlayed = System.currentTimeMillis();
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    else
    {
      boolean started = false;
      for (int i = 0; i < 1; i++)
      {
        // A match means the player already holds this sound, so it is reused instead of rebuilt.
        if (id != playerSoundIds[0])
          continue;
        try
        {
          ((VolumeControl)players[0].getControl("VolumeControl")).setLevel(level);
          players[0].setLoopCount(loops);
          players[0].addPlayerListener(listener);
          // stop only pauses a player, so the sound is played again from its start
          players[0].setMediaTime(0L);
          players[0].start();
          playCounts[0] += 1;
          started = true;
          break;
        }
        catch (Throwable e)
        {
          System.out.println("Exception in playing: " + e);
        }
      }
      // Also reached when reusing the player threw an exception.
      if (!started)
      {
        // the player holds another sound: replace it
        byte[] data = readBytes(soundNames[id]);
        try
        {
          players[0].deallocate();
          players[0].close();
        }
        catch (Throwable e)
        {
          System.out.println("Exception in play (close): = " + e);
        }
        players[0] = null;
        try
        {
          players[0] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[id]);
          players[0].realize();
          players[0].prefetch();
          ((VolumeControl)players[0].getControl("VolumeControl")).setLevel(level);
          players[0].setLoopCount(loops);
          playerSoundIds[0] = id;
          playCounts[0] = 1;
          players[0].addPlayerListener(listener);
          players[0].start();
        }
        catch (Throwable e)
        {
          System.out.println("Exception in play part 2: = " + e);
        }
      }
    }
    // Set whenever play gets this far, even if the tone was throttled or the player failed to
    // start.
    state = 4;
  }

  public static final void stop()
  {
    // In tone mode only the state changes. The player is paused only when it holds currentId.
    if ((state == 4) || (state == 5))
    {
      if (!ResourceLoader.useTones)
      {
        for (int i = 0; i < 1; i++)
        {
          if (currentId == playerSoundIds[0])
          {
            try
            {
              players[0].stop();
              // Without the listener the player gets no device events, so it is not restarted
              // after a pause. play adds the listener again.
              players[0].removePlayerListener(listener);
              break;
            }
            catch (Throwable e)
            {
              System.out.println("Exception in stop(): " + e);
              break;
            }
          }
        }
      }
      state = 2;
    }
  }

  public static final void release(int id)
  {
    // Before init the arrays do not exist yet.
    if (state == 0)
      return;
    if (id == currentId)
      stop();
    soundNames[id] = null;
    mimeTypes[id] = null;
    for (int i = 0; i < 1; i++)
    {
      // The player is closed only when it holds the slot being released.
      if (id != playerSoundIds[0])
        continue;
      try
      {
        players[0].deallocate();
        players[0].close();
      }
      catch (Throwable e)
      {
      }
      players[0] = null;
      playerSoundIds[0] = -1;
      playCounts[0] = 0;
      return;
    }
  }

  public static final void setEnabled(boolean value)
  {
    enabled = value;
  }

  public static final boolean isEnabled()
  {
    return enabled;
  }

  private static final byte[] readBytes(String name)
  {
    try
    {
      InputStream stream;
      // The buffer is sized by available() and filled by one read. On an IOException the method
      // returns null.
      byte[] data = new byte[(stream = ResourceLoader.openResource(name)).available()];
      stream.read(data);
      stream.close();
      return data;
    }
    catch (IOException e)
    {
    }
    return null;
  }

  static boolean setSuspended(boolean value)
  {
    suspended = value;
    return value;
  }

  static boolean isSuspended()
  {
    return suspended;
  }

  static int getCurrentId()
  {
    return currentId;
  }

  static int getLoopCount()
  {
    return loopCount;
  }

  static int getVolume()
  {
    return volume;
  }
}
