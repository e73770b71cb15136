package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvidor.DataStream;
import com.ralvidor.Emulator;
import com.ralvidor.SavedRecord;
import com.ralvidor.engine.GameMidlet;
import com.ralvidor.sound.SoundPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PykeGameTest
{
  @Test
  public void passesTheStagesToTheGameThatCountsAPlayAndGetsKeys() throws Exception
  {
    GameMidlet game = Emulator.start(null);
    assertTrue(game.isDemo());
    assertTrue("splash", Emulator.reaches(1));
    // ticks turned off keep the splash; turned on again they end it
    game.setTickInterval(0);
    Thread.sleep(2500);
    assertEquals(1, Emulator.stage());
    game.setTickInterval(10);
    assertTrue("title", Emulator.reaches(2));
    try
    {
      game.setTickInterval(-1);
      fail();
    }
    catch (IllegalArgumentException e)
    {
    }
    // no buy setup: a key on the title goes past the offer to the game, which shows itself
    assertEquals(0, Emulator.litPixels(0, 0, 60, 20));
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('1');
    Thread.sleep(300);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('1');
    assertTrue("game", Emulator.reaches(8));
    for (long end = System.currentTimeMillis() + 5000; Emulator.litPixels(0, 0, 60, 20) == 0 && System.currentTimeMillis() < end; Thread.sleep(20))
      ;
    assertTrue(Emulator.litPixels(0, 0, 60, 20) > 0);
    Emulator.key('2');
    Thread.sleep(300);
    assertEquals("abc2", Emulator.field(PykeGame.class, game, "keyText"));
    // a paused game takes its keys once it resumes
    MIDletBridge.getMIDletAccess().pauseApp();
    Emulator.key('3');
    Thread.sleep(300);
    assertEquals("abc2", Emulator.field(PykeGame.class, game, "keyText"));
    MIDletBridge.getMIDletAccess().startApp();
    Thread.sleep(300);
    assertEquals("def3", Emulator.field(PykeGame.class, game, "keyText"));
    byte[] bytes = new byte[4];
    new SavedRecord("pyke").readRecord(0, bytes, 0);
    DataStream stream = new DataStream();
    stream.setBuffer(bytes, 0, 4);
    assertEquals(1, stream.readInt());
    // no key for longer than the idle timeout pauses and resumes the game, which plays its music again;
    // the music is turned on only after a key, so only the idle time after that key can play it
    Field idleTimeout = GameMidlet.class.getDeclaredField("idleTimeout");
    idleTimeout.setAccessible(true);
    idleTimeout.setLong(game, 200L);
    game.setTickInterval(20);
    Thread.sleep(100);
    Emulator.key('4');
    SoundPlayer.setEnabled(true);
    Thread.sleep(1000);
    assertEquals(4, Emulator.field(SoundPlayer.class, null, "state"));
  }
}
