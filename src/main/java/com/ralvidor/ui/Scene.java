/*
 * Runs the title stage, which goes on while handleEvent returns true: type 1 clears the screen to
 * black and calls drawTitle at the centre, type 4 asks for the first paint, and a key ends it.
 */
package com.ralvidor.ui;

import com.ralvidor.engine.GameMidlet;

import javax.microedition.lcdui.Graphics;

// The title screen: the MIDlet's name and version until a key is pressed.
public class Scene implements EventHandler {

    public boolean handleEvent(int type, Object data) {
        GameMidlet midlet = GameMidlet.getInstance();
        switch(type) {
        case 1:
            Painter painter = (Painter) data;
            painter.setColor(0);
            painter.fillRect(0, 0, midlet.getWidth(), midlet.getHeight());
            drawTitle(painter.graphics, midlet.getWidth() >> 1, midlet.getHeight() >> 1);
            break;

        case 4:
            midlet.requestRepaint();
            break;

        case 8:
            // Returning false ends the stage on the first key, whatever the key.
            return false;
        }
        return true;
    }

    // Draws the title centred on x, y.
    protected void drawTitle(Graphics g, int x, int y) {
        GameMidlet midlet = GameMidlet.getInstance();
        g.setColor(0xffffff);
        // Drawn on the baseline at y, so the text sits just above the screen's middle.
        g.drawString(midlet.getAttribute("Name") + ' ' + midlet.getAttribute("Version"), x, y, Graphics.BASELINE | Graphics.HCENTER);
    }
}
