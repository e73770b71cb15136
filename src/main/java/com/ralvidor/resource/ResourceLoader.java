package com.ralvidor.resource;

import com.ralvidor.engine.GameMidlet;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader
{
  // When set by a game, SoundPlayer.play sounds a short tone instead of playing the sound.
  public static boolean useTones = false;

  /**
   * The resource's stream from the MIDlet's jar; a missing resource throws IOException.
   */
  public static InputStream openResource(String name)
    throws IOException
  {
    InputStream stream = GameMidlet.openResource(name);
    if (stream == null)
      throw new IOException("no resource " + name);
    return stream;
  }
}
