package com.ralvidor.ui;

// A stage before the game: it gets the engine's events until it returns false.
public interface EventHandler {

    public abstract boolean handleEvent(int type, Object data);
}
