/*
 * Wraps the canvas's Graphics for colour, fills and clipping.
 */
package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;

// Draws on the Graphics of the game's canvas.
public final class Painter {

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Public, so callers draw text on it directly, as the stages do with drawString.
     */
    public Graphics graphics;
}
