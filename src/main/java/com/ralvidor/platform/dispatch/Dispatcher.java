package com.ralvidor.platform.dispatch;

import com.ralvidor.engine.GameMidlet;
import com.ralvidor.ui.Painter;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The platform's More Games offer, shown before the game when the JAD's buy setup puts it in the menu.
public final class Dispatcher {

    public Dispatcher(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public boolean handleEvent(int type, int code, Object data) {
        switch(type) {
        case 1:
            Painter painter = (Painter) data;
            painter.setColor(0);
            painter.fillRect(0, 0, midlet.getWidth(), midlet.getHeight());
            painter.setColor(0xffffff);
            painter.graphics.drawString(midlet.getMoreGamesLabel(), midlet.getWidth() >> 1, midlet.getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
            break;

        case 4:
            // Without the offer it ends on the next event, the release of the key that ended the title:
            // a paint would end it too, but a repaint that the game asks for while a paint runs is lost.
            status = midlet.isBuyInMenu() ? 0 : 1;
            if(status == 0)
                midlet.requestRepaint();
            break;

        case 8:
            // Fire opens the offer's page; any other key only ends the offer.
            if(midlet.mapKey(code) == Canvas.FIRE) {
                try {
                    midlet.platformRequest(midlet.getMoreGamesUrl());
                }
                catch(ConnectionNotFoundException ex) {
                    System.out.println(ex.toString());
                }
            }
            status = 1;
            break;
        }
        return true;
    }

    // 0 while the offer runs, 1 once it has ended.
    public static int getStatus() {
        return status;
    }

    private GameMidlet midlet;
    private static int status;
}
