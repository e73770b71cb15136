/*
 * Runs the game stage: handleEvent takes each engine event by its type number and always returns
 * true. Type 4 counts a play in the record store and starts the music, 5 and 6 stop and restart
 * it, 7 stops it and may open the More Games page, and 8 keeps the latest key. Type 1 paints these
 * fields unless the orientation warning is drawn instead.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.SavedRecord;
import com.ralvidor.engine.GameMidlet;
import com.ralvidor.sound.SoundPlayer;
import com.ralvidor.ui.Painter;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

// The game: counts its plays, plays the music and shows the last key pressed.
public final class PykeGame extends GameMidlet {

    public boolean handleEvent(int type, int code, int value, Object data) {
        switch(type) {
        case 1:
            if(!showOrientationWarning((Painter) data))
                paint((Painter) data);
            break;

        case 4:
            // The count is saved before the music starts, so a play counts even if the music
            // cannot load.
            countPlay();
            SoundPlayer.init(1);
            SoundPlayer.setEnabled(GameMidlet.musicEnabled);
            music = SoundPlayer.load("/music.mid");
            SoundPlayer.play(music, GameMidlet.musicLoops, GameMidlet.musicVolume);
            requestRepaint();
            break;

        case 5:
            SoundPlayer.stop();
            break;

        case 6:
            SoundPlayer.play(music, GameMidlet.musicLoops, GameMidlet.musicVolume);
            requestRepaint();
            break;

        case 7:
            SoundPlayer.stop();
            // With a buy setup of exit, the page opens as the game ends; PykeGameExitTest expects
            // its URL among the emulator's messages.
            if(isBuyOnExit()) {
                try {
                    platformRequest(getMoreGamesUrl());
                }
                catch(ConnectionNotFoundException ex) {
                    System.out.println(ex.toString());
                }
            }
            break;

        case 8:
            // The run loop hands over the key's multi-tap characters, ended by '\0'.
            char keyChars[] = (char[]) data;
            // Counts the chars before the first '\0'; the key '2' gives "abc2" in PykeGameTest.
            int length = 0;
            while(keyChars[length] != '\0')
                length++;
            keyText = new String(keyChars, 0, length);
            // keyAction holds the game action that mapKey gives for the key code, and paint shows
            // it next to the key's text.
            keyAction = mapKey(code);
            requestRepaint();
            break;
        }
        return true;
    }

    // The plays are kept as an int in record 0 of the store "pyke".
    private void countPlay() {
        SavedRecord record = new SavedRecord("pyke");
        byte bytes[] = new byte[4];
        DataStream stream = new DataStream();
        // A store with no record 0 reads as empty, so bytes stay all zero and the first play
        // stores 1.
        record.readRecord(0, bytes, 0);
        stream.setBuffer(bytes, 0, 4);
        // The int is little-endian: bytes {1, 0, 0, 0} read as 1, so plays becomes 2.
        plays = stream.readInt() + 1;
        // readInt moved the position past the four bytes, so the buffer is set again to write over
        // the same bytes.
        stream.setBuffer(bytes, 0, 4);
        stream.writeInt(plays);
        try {
            record.writeRecord(0, bytes, 0, 4);
        }
        catch(IOException ex) {
            System.out.println(ex.toString());
        }
    }

    private void paint(Painter painter) {
        Graphics g = painter.graphics;
        // Each text line sits one font height below the last, starting 4 pixels from the top left.
        int line = g.getFont().getHeight();
        painter.setColor(0);
        painter.fillRect(0, 0, getWidth(), getHeight());
        painter.setColor(0xffffff);
        g.drawString("Plays: " + plays, 4, 4, Graphics.TOP | Graphics.LEFT);
        if(isDemo())
            g.drawString("DEMO", 4, 4 + line, Graphics.TOP | Graphics.LEFT);
        if(keyText != null)
            g.drawString("Key: " + keyText + " action " + keyAction, 4, 4 + 2 * line, Graphics.TOP | Graphics.LEFT);
    }

    private int plays;
    private String keyText;
    private int keyAction;
    private int music;
}
