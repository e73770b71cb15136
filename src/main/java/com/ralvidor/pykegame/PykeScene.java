/*
 * Shows the splash stage: type 4 loads the logo and sets a tick every 100 ms, each type 3 event
 * counts a tick, and the twentieth returns false to end the stage about 2000 ms in. Type 7 stops
 * the ticks and drops the logo; every other event reaches Scene, which also ends the stage on a
 * key.
 */
package com.ralvidor.pykegame;

import com.ralvidor.engine.GameMidlet;
import com.ralvidor.ui.Scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's opening splash: the logo for about two seconds of ticks, or until a key is pressed.
public final class PykeScene extends Scene {

    public boolean handleEvent(int type, Object data) {
        switch(type) {
        case 3:
            // The twentieth tick returns before Scene sees it.
            if(++ticks >= 20)
                return false;
            break;

        case 4:
            try {
                logo = Image.createImage("/logo.png");
            }
            catch(IOException ex) {
                // A failed load leaves logo null, so drawTitle draws nothing on the black screen.
                System.out.println(ex.toString());
            }
            GameMidlet.getInstance().setTickInterval(100L);
            break;

        case 7:
            GameMidlet.getInstance().setTickInterval(0L);
            logo = null;
            break;
        }
        return super.handleEvent(type, data);
    }

    protected void drawTitle(Graphics g, int x, int y) {
        if(logo != null)
            g.drawImage(logo, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    private int ticks;
    private Image logo;
}
