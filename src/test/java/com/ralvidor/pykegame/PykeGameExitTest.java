/*
 * Runs a JAD whose buy setup is exit: the label falls back to "More Games", the title goes
 * straight to the game, and the URL opens only when the MIDlet is destroyed.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvidor.Emulator;
import com.ralvidor.engine.GameMidlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PykeGameExitTest
{
  @Test
  public void aBuySetupOnExitSkipsTheOfferAndOpensTheUrlOnExit() throws Exception
  {
    GameMidlet game = Emulator.start("C2M-BuySetup: exit\nC2M-URL-en-GB: http://localhost/more\n");
    assertEquals("More Games", game.getMoreGamesLabel());
    Emulator.passTitle();
    assertTrue("game", Emulator.reaches(8));
    Thread.sleep(200);
    // No page was asked for before the exit.
    assertTrue(Emulator.messages.isEmpty());
    MIDletBridge.getMIDletAccess().destroyApp(true);
    Thread.sleep(300);
    assertTrue(Emulator.messages.toString(), Emulator.messages.toString().contains("http://localhost/more"));
  }
}
