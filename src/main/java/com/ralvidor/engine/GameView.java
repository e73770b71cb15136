package com.ralvidor.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The canvas that the game draws on; its keys go to the engine's event queue.
public final class GameView extends GameCanvas {

    public GameView() {
        super(false);
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    public int getDisplayWidth() {
        return getWidth();
    }

    public int getDisplayHeight() {
        return getHeight();
    }

    // The engine does not rotate, so the game draws on the whole display.
    public int getViewportWidth() {
        return getWidth();
    }

    public int getViewportHeight() {
        return getHeight();
    }

    protected void keyPressed(int keyCode) {
        GameMidlet.postEvent(8, keyCode, -1, null, 15);
    }

    protected void keyReleased(int keyCode) {
        GameMidlet.postEvent(9, keyCode, -1, null, 15);
    }

    protected void keyRepeated(int keyCode) {
        GameMidlet.postEvent(10, keyCode, -1, null, 15);
    }
}
