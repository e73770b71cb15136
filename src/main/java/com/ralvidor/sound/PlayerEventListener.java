/*
 * Handles audio device events: losing the device marks SoundPlayer as suspended, and getting it
 * back while suspended replays the last sound with its saved loop count and volume, then clears
 * the flag.
 */
package com.ralvidor.sound;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Resumes the current sound once the audio device becomes available again.
final class PlayerEventListener
  implements PlayerListener
{
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (event.equals(PlayerListener.DEVICE_UNAVAILABLE))
      SoundPlayer.setSuspended(true);
    if ((event.equals(PlayerListener.DEVICE_AVAILABLE)) && (SoundPlayer.isSuspended()))
    {
      SoundPlayer.play(SoundPlayer.getCurrentId(), SoundPlayer.getLoopCount(), SoundPlayer.getVolume());
      SoundPlayer.setSuspended(false);
    }
  }
}
