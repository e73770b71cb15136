package com.ralvidor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import com.ralvidor.engine.GameMidlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the game in MicroEmulator inside the test's JVM (its record stores in memory) and reaches into it.
public final class Emulator
{
  // What the emulator tells its user, the pages that the MIDlet asks it to open among them.
  public static final Vector<String> messages = new Vector<String>();

  // Starts the game, with the attributes of a JAD when it is not null.
  public static GameMidlet start(String jad) throws Exception
  {
    String[] args = {"--appclassloader", "system", "com.ralvidor.pykegame.PykeGame"};
    if (jad != null)
    {
      File file = File.createTempFile("pyke", ".jad");
      file.deleteOnExit();
      Files.write(file.toPath(), jad.getBytes());
      args = new String[] {args[0], args[1], args[2], "--propertiesjad", file.getPath()};
    }
    Message.addListener((level, title, text, error) -> messages.add(text));
    Headless.main(args);
    return GameMidlet.getInstance();
  }

  public static void key(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  // The value of a static or instance field that the code keeps to itself.
  public static Object field(Class<?> type, Object owner, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  public static int stage() throws Exception
  {
    return ((Number) field(GameMidlet.class, null, "state")).intValue();
  }

  // How many pixels that the screen shows in the rectangle are not black.
  public static int litPixels(int x, int y, int width, int height)
  {
    Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    Image image = Image.createImage(display.getCurrent().getWidth(), display.getCurrent().getHeight());
    MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
    int[] rgb = new int[width * height];
    image.getRGB(rgb, 0, width, x, y, width, height);
    int lit = 0;
    for (int pixel : rgb)
      if ((pixel & 0xFFFFFF) != 0)
        lit++;
    return lit;
  }

  // Ends the splash and the title with a key each.
  public static void passTitle() throws Exception
  {
    assertTrue("splash", reaches(1));
    key('1');
    assertTrue("title", reaches(2));
    key('1');
  }

  // Waits up to five seconds for the game to reach the stage.
  public static boolean reaches(int stage) throws Exception
  {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
      if (stage() == stage)
        return true;
    return false;
  }
}
