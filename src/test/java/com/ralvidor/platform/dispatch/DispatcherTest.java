/*
 * Runs the game with a JAD whose buy setup is menu and checks that the More Games offer comes
 * between the title and the game, waits for a key, and opens its URL on fire.
 */
package com.ralvidor.platform.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import com.ralvidor.Emulator;
import com.ralvidor.engine.GameMidlet;

import org.junit.Test;

public class DispatcherTest
{
  @Test
  public void aJadWithTheBuySetupInTheMenuShowsTheOfferBeforeTheGame() throws Exception
  {
    GameMidlet game = Emulator.start("C2M-BuySetup: menu\nC2M-URL-en-GB: http://localhost/more\nC2M-Label-en-GB: All Games\n");
    assertTrue(game.isDemo());
    assertEquals("All Games", game.getMoreGamesLabel());
    Emulator.passTitle();
    assertTrue("offer", Emulator.reaches(5));
    Thread.sleep(300);
    // Without a key the offer stays at stage 5.
    assertEquals("the offer waits for a key", 5, Emulator.stage());
    // The key code comes from the current canvas, so mapKey gives FIRE back.
    Emulator.key(((Canvas) Display.getDisplay(game).getCurrent()).getKeyCode(Canvas.FIRE));
    assertTrue("game", Emulator.reaches(8));
    Thread.sleep(300);
    assertTrue(Emulator.messages.toString(), Emulator.messages.toString().contains("http://localhost/more"));
  }
}
