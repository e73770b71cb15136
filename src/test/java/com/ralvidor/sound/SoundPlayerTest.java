/*
 * Drives SoundPlayer's static slots and state through the emulator: loading, playing, stopping,
 * releasing, tones and device loss. The test reads the state and players fields directly: 2 means
 * loaded and idle, 4 means playing. Each test releases what it loads, since the slots are shared
 * by all the tests in this class.
 */
package com.ralvidor.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.ralvidor.Emulator;
import com.ralvidor.resource.ResourceLoader;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundPlayerTest
{
  @BeforeClass
  public static void init() throws Exception
  {
    Emulator.start(null);
    // Before init, load refuses and returns -1.
    assertEquals("refused before init", -1, SoundPlayer.load("/music.mid"));
    SoundPlayer.init(1);
    SoundPlayer.setEnabled(true);
  }

  private static int state() throws Exception
  {
    return (Integer) Emulator.field(SoundPlayer.class, null, "state");
  }

  private static Player player() throws Exception
  {
    return ((Player[]) Emulator.field(SoundPlayer.class, null, "players"))[0];
  }

  @Test
  public void keepsSlotsAndMovesItsStateOnPlayStopAndRelease() throws Exception
  {
    int music = SoundPlayer.load("/music.mid");
    int other = SoundPlayer.load("/other.wav");
    // Loading a name again gives back its slot instead of taking a new one.
    assertEquals(music, SoundPlayer.load("/music.mid"));
    assertTrue(other != music);
    assertEquals(2, state());
    SoundPlayer.play(music, 1, 50);
    assertEquals(4, state());
    // No sound loads while one plays.
    assertEquals("refused while playing", -1, SoundPlayer.load("/music.mid"));
    SoundPlayer.stop();
    assertEquals(2, state());
    SoundPlayer.play(music, 1, 50);
    SoundPlayer.release(music);
    assertEquals(2, state());
    // Releasing the playing sound stops it and empties its slot, slot 0.
    assertNull(player());
  }

  @Test
  public void refusesATenthNameWhenTheNineSlotsAreTaken() throws Exception
  {
    int[] ids = new int[10];
    for (int i = 0; i < 10; i++)
      ids[i] = SoundPlayer.load("/full" + i + ".wav");
    // With nine slots, the tenth name gets -1 and the state stays 2.
    assertEquals(-1, ids[9]);
    assertEquals(2, state());
    // Only the nine that may have loaded are released, leaving the slots free for the other tests.
    for (int i = 0; i < 9; i++)
      if (ids[i] != -1)
        SoundPlayer.release(ids[i]);
  }

  @Test
  public void aSoundStoppedMidwayPlaysAgainFromItsStart() throws Exception
  {
    int music = SoundPlayer.load("/music.mid");
    // a player that notes its calls stands in for the device's
    Vector<String> calls = new Vector<String>();
    Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class, VolumeControl.class}, (proxy, method, args) -> {
      calls.add(method.getName() + (method.getName().equals("setMediaTime") ? "(" + args[0] + ")" : ""));
      // getControl returns the proxy itself, also a VolumeControl, so volume calls are noted too;
      // int and long calls answer 0 and the rest null.
      return method.getName().equals("getControl") ? proxy : method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == long.class ? (Object) 0L : null;
    });
    ((Player[]) Emulator.field(SoundPlayer.class, null, "players"))[0] = player;
    ((int[]) Emulator.field(SoundPlayer.class, null, "playerSoundIds"))[0] = music;
    SoundPlayer.play(music, 1, 50);
    SoundPlayer.stop();
    SoundPlayer.play(music, 1, 50);
    SoundPlayer.stop();
    // The call just before the last start must rewind the player to time 0.
    assertEquals("setMediaTime(0)", calls.get(calls.lastIndexOf("start") - 1));
    SoundPlayer.release(music);
  }

  @Test
  public void aToneTakesThePlaceOfThePlayerWithUseTones() throws Exception
  {
    int music = SoundPlayer.load("/music.mid");
    SoundPlayer.release(music);
    ResourceLoader.useTones = true;
    try
    {
      SoundPlayer.play(music, 1, 50);
      assertEquals(4, state());
      assertNull(player());
      // The time of the tone request is kept and is above 0 once a tone has sounded.
      assertTrue((Long) Emulator.field(SoundPlayer.class, null, "lastToneRequest") > 0);
    }
    finally
    {
      SoundPlayer.stop();
      // useTones is static, so it is reset even when an assertion fails.
      ResourceLoader.useTones = false;
    }
  }

  @Test
  public void theListenerPlaysTheLastSoundAgainWhenTheDeviceComesBack() throws Exception
  {
    int music = SoundPlayer.load("/music.mid");
    SoundPlayer.play(music, 3, 40);
    PlayerEventListener listener = new PlayerEventListener();
    listener.playerUpdate(null, "deviceUnavailable", null);
    SoundPlayer.stop();
    listener.playerUpdate(null, "deviceAvailable", null);
    // Coming back, the listener plays the last sound again with its loop count, 3, though stop ran
    // while the device was away.
    assertEquals(4, state());
    assertEquals(3, SoundPlayer.getLoopCount());
    SoundPlayer.stop();
  }
}
