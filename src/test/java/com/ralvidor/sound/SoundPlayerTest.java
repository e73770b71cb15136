package com.ralvidor.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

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
    assertEquals(music, SoundPlayer.load("/music.mid"));
    assertTrue(other != music);
    assertEquals(2, state());
    SoundPlayer.play(music, 1, 50);
    assertEquals(4, state());
    assertEquals("refused while playing", -1, SoundPlayer.load("/music.mid"));
    SoundPlayer.stop();
    assertEquals(2, state());
    SoundPlayer.play(music, 1, 50);
    SoundPlayer.release(music);
    assertEquals(2, state());
    assertNull(player());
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
      assertTrue((Long) Emulator.field(SoundPlayer.class, null, "lastToneRequest") > 0);
    }
    finally
    {
      SoundPlayer.stop();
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
    assertEquals(4, state());
    assertEquals(3, SoundPlayer.getLoopCount());
    SoundPlayer.stop();
  }
}
