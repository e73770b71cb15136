/*
 * Runs a MIDlet's whole life on one background thread: startApp starts the thread, which drains
 * EventQueue, dispatches each event to the active stage and then sleeps on tickLock until the next
 * timer, tick or posted event. The stages run in a fixed order: a game scene, a menu scene, the
 * Dispatcher, and finally the subclass's handleEvent. Each of the first three hands over when it
 * stops consuming events or reports a status. Other threads reach the loop only through postEvent,
 * requestRepaint and setTickInterval, which queue work or notify tickLock, while eventLock keeps
 * pauseGame and destroyApp from overlapping dispatch. Settings come from application properties
 * and from a comma-separated resource read once in the constructor.
 */
package com.ralvidor.engine;

import com.ralvidor.platform.dispatch.Dispatcher;
import com.ralvidor.ui.EventHandler;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.Scene;
import com.ralvidor.pykegame.PykeScene;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply handleEvent. The constructor stores each new instance in the static instance
 * field, so getInstance and openResource use the last one built.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * True unless C2M-Demo matched the value compared in the constructor; a missing property also
     * gives true.
     */
    public final boolean isDemo() {
        return demoMode;
    }

    /**
     * Buying is offered while at least one of the menu or exit routes is on; the constructor turns
     * both off when C2M-BuySetup or the en-GB URL property is missing.
     */
    public final boolean isBuyEnabled() {
        if(noMenu && noExit)
            return false;
        return true;
    }

    public final boolean isBuyInMenu() {
        if(!noMenu)
            return true;
        return false;
    }

    public final boolean isBuyOnExit() {
        if(!noExit)
            return true;
        return false;
    }

    /**
     * Falls back to the fixed label when the property is absent or empty, unlike getMoreGamesUrl,
     * which returns null for a missing property.
     */
    public final String getMoreGamesLabel() {
        String label;
        if((label = getAppProperty("C2M-Label-en-GB")) == null)
            label = "More Games";
        else
        if(label.equals(""))
            label = "More Games";
        return label;
    }

    public final String getMoreGamesUrl() {
        return getAppProperty("C2M-URL-en-GB");
    }

    // Only the first field of the entry is checked, whatever field is asked for.
    private static boolean isPropertySet(int key, int field) {
        if(propertyTable == null)
            return false;
        String value;
        // Field 0 is the text before the first comma, which is the key itself, so any stored entry
        // gives true.
        if((value = getPropertyField(key, 0)) != null) {
            if(value.equals(""))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Returns -999 when the table is gone, the entry or field is missing, or the field is empty; a
     * non-numeric field makes parseInt throw NumberFormatException to the caller.
     */
    private static int getIntProperty(int key, int field) {
        if(propertyTable == null)
            return -999;
        String value;
        if((value = getPropertyField(key, field)) != null) {
            if(value.equals(""))
                return -999;
            return Integer.parseInt(value);
        }
        return -999;
    }

    // Returns the comma separated field of the entry for the given key; the last entry looked up is cached.
    private static String getPropertyField(int key, int field) {
        if(propertyTable == null)
            return null;
        // A repeated key skips the table lookup, so the run of calls on one key in loadProperties
        // reads the table once. A missing key resets the cache to -1 so the stale value is not
        // reused.
        if(cachedKey != key) {
            if((cachedValue = (String) propertyTable.get(new Integer(key))) == null) {
                cachedKey = -1;
                return null;
            }
            cachedKey = key;
        }
        // Each skipped comma moves start forward. For the entry "21, 1, 3" and field 1, start
        // becomes 2, end becomes 5 and the result is "1". Field 0 gives "21", field 2 gives "3"
        // from the tail, and field 3 gives null.
        int start = -1;
        for(int n = 0; n < field; n++) {
            if((start = cachedValue.indexOf(',', start + 1)) == -1)
                return null;
        }
        int end;
        if((end = cachedValue.indexOf(',', start + 1)) == -1)
            return cachedValue.substring(start + 1).trim();
        return cachedValue.substring(start + 1, end).trim();
    }

    private static boolean loadProperties() {
        // The leading slash makes the path absolute rather than relative to the package of the
        // class used for the lookup.
        String path = "/boxal.inf";
        try {
            InputStream in;
            if((in = path.getClass().getResourceAsStream(path)) == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                StringBuffer line = new StringBuffer();
                propertyTable = new Hashtable();
                int read;
                // Reads one byte at a time and keeps looping after the end of the stream while
                // text is still buffered, so a last line without a trailing newline is still
                // stored. Bytes are cast straight to char.
                while((read = in.read()) != -1 || line.length() > 0) {
                    char ch;
                    if((ch = (char) read) == '\n' || read == -1) {
                        String entry;
                        int keyEnd;
                        // The key is the text before the first comma, or the whole trimmed line
                        // when there is none. The full line, key included, is stored, which is why
                        // field 0 of an entry is its key. A blank line or a non-numeric key makes
                        // parseInt throw, and the catch returns false before any setting below is
                        // read.
                        if((keyEnd = (entry = line.toString()).indexOf(',')) == -1)
                            keyEnd = entry.trim().length();
                        propertyTable.put(new Integer(Integer.parseInt(entry.substring(0, keyEnd))), entry);
                        line.delete(0, line.length());
                        continue;
                    }
                    line.append(ch);
                }
                in.close();
                isPropertySet(1, 0);
                isPropertySet(2, 0);
                getIntProperty(2, 1);
                isPropertySet(3, 0);
                // Only results stored in static fields outlive this method: the idle timeout from
                // key 11, music and sound from keys 21 and 41, orientation from 131 and a flag
                // from 211, with -999 meaning a missing number.
                idleTimeoutEnabled = isPropertySet(11, 0);
                idleTimeoutValue = getIntProperty(11, 1);
                isPropertySet(12, 0);
                isPropertySet(13, 0);
                musicEnabled = isPropertySet(21, 0);
                musicVolume = getIntProperty(21, 1);
                musicLoops = getIntProperty(21, 2);
                isPropertySet(22, 0);
                isPropertySet(23, 0);
                getIntProperty(23, 1);
                soundEnabled = isPropertySet(41, 0);
                soundVolume = getIntProperty(41, 1);
                soundLoops = getIntProperty(41, 2);
                getIntProperty(41, 3);
                getIntProperty(41, 4);
                getIntProperty(41, 5);
                getIntProperty(41, 6);
                getIntProperty(41, 7);
                isPropertySet(42, 0);
                isPropertySet(43, 0);
                isPropertySet(60, 0);
                isPropertySet(61, 0);
                getIntProperty(61, 1);
                isPropertySet(63, 0);
                getIntProperty(63, 1);
                isPropertySet(65, 0);
                getIntProperty(65, 1);
                getIntProperty(65, 2);
                isPropertySet(68, 0);
                getIntProperty(68, 1);
                getIntProperty(68, 2);
                getIntProperty(68, 3);
                getIntProperty(68, 4);
                isPropertySet(73, 0);
                isPropertySet(74, 0);
                getIntProperty(74, 1);
                isPropertySet(76, 0);
                isPropertySet(77, 0);
                isPropertySet(78, 0);
                isPropertySet(79, 0);
                isPropertySet(80, 0);
                isPropertySet(81, 0);
                isPropertySet(82, 0);
                isPropertySet(83, 0);
                getIntProperty(101, 1);
                isPropertySet(102, 0);
                isPropertySet(103, 0);
                getIntProperty(103, 1);
                orientationCheck = isPropertySet(131, 0);
                // Field 1 of key 131 picks the wanted orientation: 1 asks for portrait, 2 for
                // landscape, and any other value leaves both false.
                reorientPortrait = getIntProperty(131, 1) == 1;
                reorientLandscape = getIntProperty(131, 1) == 2;
                getIntProperty(131, 1);
                getPropertyField(200, 1);
                featureFlag = isPropertySet(211, 0);
                // With the table dropped, any later isPropertySet, getIntProperty or
                // getPropertyField call returns false, -999 or null.
                propertyTable = null;
                return true;
            }
            catch(Exception ex) {
                System.out.println(ex.toString());
                return false;
            }
        }
        catch(Exception ex) {
            System.out.println(ex.toString());
            return false;
        }
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Receives every event once the lifecycle reaches state 8, plus type 4 from advanceState, type
     * 5 from pauseGame and type 7 from destroyApp outside state 5. Its return value tells run
     * whether a frame is ready.
     */
    public abstract boolean handleEvent(int type, int code, int value, Object data);

    public void run() {
        // A nested call posts a repaint event at once; only the first call shows the canvas and
        // starts the idle clock.
        if(++nestingDepth > 1)
            postEvent(1, -1, -1, painter, 15);
        if(nestingDepth == 1) {
            lastActivityTime = System.currentTimeMillis();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        elapsedMillis();
        boolean frameReady = false;
        elapsedMillis();
        elapsedMillis();
        running = true;
        mainLoop:
        while(running) {
            // While paused, the loop polls every 100 ms and leaves queued events untouched until
            // resumeGame clears the flag.
            if(pausedFlag) {
                try {
                    Thread.sleep(100L);
                } catch(InterruptedException ex) { }
                continue;
            }

            while(!EventQueue.isEmpty()) {
                // A pause raised by another thread mid-drain stops the drain at once and leaves
                // the rest queued.
                if(pausedFlag)
                    continue mainLoop;
                EventQueue event = EventQueue.poll();
                // Key events of types 8, 9 and 10 get their data replaced with textBuffer. The
                // same array is reused for each such event, so its content holds only until the
                // next one is converted.
                if(event.type == 9 || event.type == 8 || event.type == 10) {
                    // Builds the multi-tap characters of the pressed key, followed by its digit
                    int keyCode = event.code;
                    int charIndex = 0;
                    // Codes 65 to 90 are ASCII capitals, and adding 32 gives the lower-case code;
                    // no case below matches a letter, so a letter leaves only the terminator in
                    // textBuffer.
                    if(keyCode >= 65 && keyCode <= 90)
                        keyCode += 32;
                    switch(keyCode) {
                    case Canvas.KEY_NUM1:
                        textBuffer[charIndex++] = '.';
                        textBuffer[charIndex++] = ',';
                        textBuffer[charIndex++] = '@';
                        textBuffer[charIndex++] = '_';
                        textBuffer[charIndex++] = '-';
                        break;

                    case Canvas.KEY_NUM2:
                        textBuffer[charIndex++] = 'a';
                        textBuffer[charIndex++] = 'b';
                        textBuffer[charIndex++] = 'c';
                        break;

                    case Canvas.KEY_NUM3:
                        textBuffer[charIndex++] = 'd';
                        textBuffer[charIndex++] = 'e';
                        textBuffer[charIndex++] = 'f';
                        break;

                    case Canvas.KEY_NUM4:
                        textBuffer[charIndex++] = 'g';
                        textBuffer[charIndex++] = 'h';
                        textBuffer[charIndex++] = 'i';
                        break;

                    case Canvas.KEY_NUM5:
                        textBuffer[charIndex++] = 'j';
                        textBuffer[charIndex++] = 'k';
                        textBuffer[charIndex++] = 'l';
                        break;

                    case Canvas.KEY_NUM6:
                        textBuffer[charIndex++] = 'm';
                        textBuffer[charIndex++] = 'n';
                        textBuffer[charIndex++] = 'o';
                        break;

                    case Canvas.KEY_NUM7:
                        textBuffer[charIndex++] = 'p';
                        textBuffer[charIndex++] = 'q';
                        textBuffer[charIndex++] = 'r';
                        textBuffer[charIndex++] = 's';
                        break;

                    case Canvas.KEY_NUM8:
                        textBuffer[charIndex++] = 't';
                        textBuffer[charIndex++] = 'u';
                        textBuffer[charIndex++] = 'v';
                        break;

                    case Canvas.KEY_NUM9:
                        textBuffer[charIndex++] = 'w';
                        textBuffer[charIndex++] = 'x';
                        textBuffer[charIndex++] = 'y';
                        textBuffer[charIndex++] = 'z';
                        break;

                    case Canvas.KEY_STAR:
                        textBuffer[charIndex++] = '*';
                        break;

                    case Canvas.KEY_POUND:
                        textBuffer[charIndex++] = '#';
                        textBuffer[charIndex++] = ' ';
                        break;
                    }
                    switch(keyCode) {
                    case Canvas.KEY_NUM0:
                        textBuffer[charIndex++] = '0';
                        break;

                    case Canvas.KEY_NUM1:
                        textBuffer[charIndex++] = '1';
                        break;

                    case Canvas.KEY_NUM2:
                        textBuffer[charIndex++] = '2';
                        break;

                    case Canvas.KEY_NUM3:
                        textBuffer[charIndex++] = '3';
                        break;

                    case Canvas.KEY_NUM4:
                        textBuffer[charIndex++] = '4';
                        break;

                    case Canvas.KEY_NUM5:
                        textBuffer[charIndex++] = '5';
                        break;

                    case Canvas.KEY_NUM6:
                        textBuffer[charIndex++] = '6';
                        break;

                    case Canvas.KEY_NUM7:
                        textBuffer[charIndex++] = '7';
                        break;

                    case Canvas.KEY_NUM8:
                        textBuffer[charIndex++] = '8';
                        break;

                    case Canvas.KEY_NUM9:
                        textBuffer[charIndex++] = '9';
                        break;
                    }
                    // The buffer holds at most four letters, a digit and this terminator, six of
                    // its ten chars; key 7 gives "pqrs7" then '\0'. Star gives "*" and pound gives
                    // "# ", with no digit.
                    textBuffer[charIndex] = '\0';
                    event.data = textBuffer;
                }
                // Types 1, 2 and 3, which this class posts for repaints, timers and ticks, do not
                // count as activity for the idle timeout.
                if(event.type != 3 && event.type != 2 && event.type != 1)
                    lastActivityTime = System.currentTimeMillis();
                if(dispatchAll || event.type != 8 && event.type != 9 && event.type != 10) {
                    if(event.type == 1)
                        painter.setClip(0, 0, screenWidth, screenHeight);
                    try {
                        // Until the first type 4 event has passed through the switch below and set
                        // surfaceReady, no other event is dispatched. The first type 4 at state 0
                        // only advances to state 1.
                        if(event.type == 4 || surfaceReady)
                            synchronized(eventLock) {
                                if(event.type == 4 && state == 0) {
                                    advanceState();
                                    frameReady = true;
                                } else
                                    frameReady = processEvent(event.type, event.code, event.value, event.data);
                            }
                    }
                    catch(Throwable ex) {
                        System.out.println("Exception in processEvent: " + ex.getMessage());
                        ex.printStackTrace();
                        Display.getDisplay(this).setCurrent(new Alert("Fatal Exception", ex.getMessage(), null, null));
                        notifyDestroyed();
                        return;
                    }
                }
                switch(event.type) {
                case 1:
                    // Clearing repaintPending after the flush means flushRepaint stops posting
                    // type 1 events until requestRepaint sets it again.
                    gameCanvas.flushGraphics(0, 0, screenWidth, screenHeight);
                    flushCount++;
                    synchronized(renderLock) {
                        repaintPending = false;
                    }
                    break;

                case 2:
                    // A one-shot timer is disabled and any of its events still queued are removed;
                    // repeating timers stay armed.
                    if(!timerRepeat[event.code]) {
                        synchronized(inputLock) {
                            timerActive = false;
                            timerEnabled[event.code] = false;
                        }
                        EventQueue.remove(2, event.code, timerData[event.code]);
                    }
                    break;

                case 4:
                    // After the start event, the surface counts as ready, a full repaint is
                    // requested and the idle clock restarts.
                    requestRepaint();
                    lastActivityTime = System.currentTimeMillis();
                    surfaceReady = true;
                    break;

                case 5:
                    // If the stage did not report a ready frame, the thread blocks on tickLock
                    // until something posts an event, requests a repaint or changes the tick
                    // interval.
                    if(!frameReady)
                        synchronized(tickLock) {
                            try {
                                tickLock.wait();
                            }
                            catch(InterruptedException ex) { }
                        }
                    break;

                case 7:
                    running = false;
                    notifyDestroyed();
                    return;
                }
                // Repaint and timer checks run after every event, so a long queue does not hold
                // them back.
                flushRepaint();
                processTimers();
            }
            elapsedMillis();
            EventQueue.isEmpty();
            // Waits under tickLock and only on an empty queue. processTimers returns the time to
            // the nearest deadline: zero or less means something just fired and the loop goes
            // round at once, and Long.MAX_VALUE with nothing armed waits until notified.
            synchronized(tickLock) {
                flushRepaint();
                long nextDelay = processTimers();
                if(EventQueue.isEmpty()) {
                    try {
                        if(nextDelay > 0L)
                            tickLock.wait(nextDelay);
                    }
                    catch(InterruptedException ex) { }
                }
            }
        }
        nestingDepth--;
    }

    // Moves to the next lifecycle state: game scene, menu scene, dispatcher, then the game itself.
    private void advanceState() {
        switch(++state) {
        case 1:
            gameScene.handleEvent(4, null);
            return;

        case 2:
            menuScene.handleEvent(4, null);
            return;

        // States 3 and 4 are passed through, so from state 2 the next call lands on 5 and starts
        // the dispatcher with a type 4 event.
        case 3:
            state++;
            // fall through

        case 4:
            state++;
            break;

        case 5:
            break;

        // States 6 and 7 are passed through too, so from 5 the next call lands on 8 and sends type
        // 4 to the subclass. The states ever held are therefore 0, 1, 2, 5 and 8.
        case 6:
            state++;
            // fall through

        case 7:
            state++;
            // fall through

        case 8:
            handleEvent(4, -1, -1, null);
            // fall through

        default:
            return;
        }
        dispatcher.handleEvent(4, -1, null);
    }

    /**
     * Returns whether the stage consumed the event; run treats that as a ready frame when deciding
     * whether a type 5 event must wait.
     */
    private boolean processEvent(int ev, int keyCode, int unicodeData, Object data) {
        boolean consumed = false;
        switch(state) {
        case 1:
            // A scene that returns false is finished: within the same event it gets a type 7
            // event, is dropped, and the next stage is started.
            if(!(consumed = gameScene.handleEvent(ev, data))) {
                gameScene.handleEvent(7, null);
                gameScene = null;
                advanceState();
            }
            break;

        case 2:
            if(!(consumed = menuScene.handleEvent(ev, data))) {
                menuScene.handleEvent(7, null);
                menuScene = null;
                // The gc and yield after dropping a stage give its memory a chance to be reclaimed
                // before the next stage starts.
                System.gc();
                Thread.yield();
                advanceState();
            }
            break;

        case 5:
            consumed = dispatcher.handleEvent(ev, keyCode, data);
            // The dispatcher ends on a nonzero status rather than on its return value, and also
            // gets a type 7 event before being dropped.
            if(Dispatcher.getStatus() != 0) {
                dispatcher.handleEvent(7, -1, null);
                dispatcher = null;
                System.gc();
                Thread.yield();
                advanceState();
            }
            break;

        case 8:
            consumed = handleEvent(ev, keyCode, unicodeData, data);
            break;
        }
        return consumed;
    }

    /**
     * Each call while repaintPending is set posts another type 1 event; the flag is cleared only
     * when run handles a type 1 event.
     */
    private void flushRepaint() {
        boolean doFlush;
        synchronized(renderLock) {
            doFlush = repaintPending;
        }
        if(doFlush) {
            postEvent(1, -1, -1, painter, 15);
        }
    }

    /**
     * Slot i is due once timerDue[i] plus timerPeriod[i] is reached, and firing posts a type 2
     * event carrying i and timerData[i].
     */
    private long processTimers() {
        long nextTimeout = Long.MAX_VALUE;
        for(int i = 0; i < 16; i++) {
            if(!timerEnabled[i])
                continue;
            long relTime;
            if((relTime = (timerDue[i] + timerPeriod[i]) - elapsedMillis()) <= 0L) {
                postEvent(2, i, timerData[i], null, 1);
                // A repeating timer keeps its phase. With a period of 100 and a deadline overshot
                // by 30, relTime is -30 and -30 % 100 is -30, so timerDue becomes now minus 30 and
                // the next deadline is 70 ms away. One-shot timers are parked at Long.MAX_VALUE.
                if(timerRepeat[i])
                    timerDue[i] = elapsedMillis() + (relTime % timerPeriod[i]);
                else
                    timerDue[i] = Long.MAX_VALUE;
            }
            // relTime is taken before rescheduling, so a timer that just fired contributes zero or
            // less and run skips its wait.
            if(relTime < nextTimeout)
                nextTimeout = relTime;
        }

        if(tickActive) {
            long relTime;
            if((relTime = (tickNext + tickPeriod) - elapsedMillis()) <= 0L) {
                // With no keys held and an idle timeout set, an idle spell longer than idleTimeout
                // triggers the pause and resume below; a held key, or no canvas, counts as
                // activity.
                if((gameCanvas == null ? 1 : gameCanvas.getKeyStates()) == 0 && idleTimeout != 0L) {
                    currentTime = System.currentTimeMillis();
                    if(currentTime - lastActivityTime > idleTimeout) {
                        lastActivityTime = System.currentTimeMillis();
                        // In states 2, 5 and 8, this sends the stage a pause event, then clears
                        // the flag again and queues a type 6 event, so the game does not stay
                        // paused.
                        pauseGame();
                        resumeGame();
                    }
                } else
                    lastActivityTime = System.currentTimeMillis();
                postEvent(3, -1, -1, null, 1);
                // Ticks use the same phase-keeping reschedule as repeating timers.
                tickNext = elapsedMillis() + (relTime % tickPeriod);
            }
            if(relTime < nextTimeout)
                nextTimeout = relTime;
        }
        return nextTimeout;
    }

    /**
     * Zero stops ticks and purges queued type 3 events, and a negative value throws. A positive
     * interval backdates tickNext by one period so the first tick is due at once, then wakes the
     * loop so it recomputes its wait.
     */
    public final void setTickInterval(long ms) {
        if(ms < 0L)
            throw new IllegalArgumentException("Invalid TICK event interval.");
        if(ms == 0L) {
            tickActive = false;
            EventQueue.removeAll(3);
        } else {
            tickPeriod = ms;
            tickNext = elapsedMillis() - tickPeriod;
            tickActive = true;
            synchronized(tickLock) {
                tickLock.notify();
            }
        }
    }

    /**
     * Queues the event with the per-type value from eventFlags and wakes every thread waiting on
     * tickLock, which is how other threads cut the loop's sleep short. A type outside 0 to 37
     * throws.
     */
    public static void postEvent(int type, int keyCode, int unicodeData, Object data, int delivery) {
        EventQueue.post(type, keyCode, unicodeData, data, delivery, eventFlags[type]);
        synchronized(tickLock) {
            tickLock.notifyAll();
        }
    }

    /**
     * Rereads the viewport size under renderLock so the next type 1 event clips and flushes the
     * current size. The type 1 event itself is posted later by flushRepaint on the loop thread.
     */
    public final void requestRepaint() {
        synchronized(renderLock) {
            pointerX = 0;
            pointerY = 0;
            screenWidth = getWidth();
            screenHeight = getHeight();
            repaintPending = true;
        }
        synchronized(tickLock) {
            tickLock.notify();
        }
    }

    public final Painter getPainter() {
        return painter;
    }

    /**
     * getWidth and getHeight give the viewport size, which the repaint clip uses; getDisplayWidth
     * and getDisplayHeight give the display size, which the orientation warning uses.
     */
    public final int getWidth() {
        return gameCanvas.getViewportWidth();
    }

    public final int getHeight() {
        return gameCanvas.getViewportHeight();
    }

    public final int getDisplayWidth() {
        return gameCanvas.getDisplayWidth();
    }

    public final int getDisplayHeight() {
        return gameCanvas.getDisplayHeight();
    }

    public final int mapKey(int key) {
        return gameCanvas.getGameAction(key);
    }

    /**
     * Resolves through the class of the last constructed instance, so the constructor must have
     * run first.
     */
    public static InputStream openResource(String path) {
        return instance.getClass().getResourceAsStream(path);
    }

    public final String getAttribute(String name) {
        // Three spellings each of version and name map to the MIDlet-Version and MIDlet-Name
        // attributes; any other name is looked up unchanged.
        if("Version".equals(name) || "VERSION".equals(name) || "version".equals(name))
            return getAppProperty("MIDlet-Version");
        if("Name".equals(name) || "NAME".equals(name) || "name".equals(name))
            return getAppProperty("MIDlet-Name");
        else
            return getAppProperty(name);
    }

    /**
     * Resets render and tick state, queues the type 4 event that lets run leave state 0, and
     * starts the loop thread only if none exists. The tick period defaults to 83 ms, but ticks
     * stay off until setTickInterval is called.
     */
    private void startGame() {
        repaintPending = false;
        pointerX = 0;
        pointerY = 0;
        screenWidth = 1;
        screenHeight = 1;
        dispatchAll = true;
        paintPending = false;
        startTime = 0L;
        tickActive = false;
        tickPeriod = 83L;
        tickNext = elapsedMillis() - tickPeriod;
        postEvent(4, -1, -1, null, 15);
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        started = true;
    }

    /**
     * The platform calls this on first start and on every resume; the started flag tells the two
     * apart.
     */
    protected final void startApp() {
        if(!started) {
            startGame();
            return;
        } else {
            resumeGame();
            return;
        }
    }

    protected final void pauseApp() {
        pauseGame();
    }

    public final boolean showOrientationWarning(Painter painter) {
        boolean showing = false;
        // The warning shows only when checking is on and the display is wider than tall while
        // portrait is wanted, or taller than wide while landscape is wanted; a square display
        // never triggers it.
        if(!orientationCheck)
            return false;
        if(reorientPortrait) {
            if(instance.getDisplayHeight() < instance.getDisplayWidth())
                showing = true;
        } else
        if(reorientLandscape && instance.getDisplayHeight() > instance.getDisplayWidth())
            showing = true;
        if(showing) {
            // Replaces the stored painter with a new one on the canvas graphics, so later painting
            // goes through it. The text is drawn white on black at the left edge, halfway down.
            Painter paintFromScratch = new Painter(gameCanvas.getGraphics());
            this.painter = paintFromScratch;
            paintFromScratch.setClip(0, 0, getDisplayWidth(), getDisplayHeight());
            paintFromScratch.setColor(0);
            paintFromScratch.fillRect(0, 0, getDisplayWidth(), getDisplayHeight());
            paintFromScratch.setColor(0xffffff);
            paintFromScratch.graphics.drawString("Please Reorientate Handset Screen", 4, getDisplayHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            return true;
        }
        return false;
    }

    public final void pauseGame() {
        // Before the first start event has been handled, only the flag is set, so resumeGame later
        // takes its startGame path.
        if(!surfaceReady) {
            pausedFlag = true;
            return;
        }
        synchronized(eventLock) {
            // A second pause while paused is ignored. In states 0 and 1, no stage is told and the
            // flag stays clear.
            if(pausedFlag)
                return;
            try {
                switch(state) {
                case 8:
                    handleEvent(5, 15, -1, null);
                    pausedFlag = true;
                    break;

                case 2:
                    menuScene.handleEvent(5, null);
                    pausedFlag = true;
                    break;

                case 5:
                    dispatcher.handleEvent(5, 15, null);
                    pausedFlag = true;
                    break;
                }
            }
            catch(Throwable ex) {
                System.out.println("Exception in PAUSE processEvent: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // Whether type 4 and type 7 events are queued is read before EventQueue.clear(19), and
        // they are posted again after it, so a pending one of either kind is kept.
        boolean start = EventQueue.contains(4);
        boolean stop = EventQueue.contains(7);
        EventQueue.clear(19);
        if(start)
            postEvent(4, -1, -1, null, 15);
        if(stop) {
            postEvent(7, -1, -1, null, 15);
        }
    }

    public final void resumeGame() {
        if(!pausedFlag)
            return;
        // Before the surface is ready, this just clears the flag and starts the game if needed.
        // Afterwards, type 6 tells the stage about the resume on the loop thread.
        if(!surfaceReady) {
            pausedFlag = false;
            if(!started)
                startGame();
        } else {
            pausedFlag = false;
            postEvent(6, 15, -1, null, 15);
        }
    }

    protected final void destroyApp(boolean unconditional) {
        // Before the first start event nothing is sent. Afterwards, type 7 goes to the dispatcher
        // in state 5 and to the subclass's handleEvent in any other state, under eventLock so it
        // cannot overlap dispatch.
        if(!surfaceReady) {
            return;
        } else {
            synchronized(eventLock) {
                if(state == 5)
                    dispatcher.handleEvent(7, -1, null);
                else
                    handleEvent(7, -1, -1, null);
            }
            return;
        }
    }

    /**
     * All timer and tick deadlines are measured on this clock, which is the wall clock minus
     * clockOffset.
     */
    private static long elapsedMillis() {
        long current = System.currentTimeMillis();
        if(lastClock != 0L && current - lastClock > 0L)
            clockOffset += 0L;
        lastClock = current;
        return current - clockOffset;
    }

    public final boolean canRotate() {
        return false;
    }

    public GameMidlet() {
        currentTime = 0L;
        lastActivityTime = 0L;
        resumeFlag = false;
        idleTimeout = 0L;
        surfaceReady = false;
        timerEnabled = new boolean[16];
        timerRepeat = new boolean[16];
        timerPeriod = new long[16];
        timerDue = new long[16];
        timerData = new int[16];
        timerActive = false;
        nestingDepth = 0;
        flushCount = 0;
        pausedFlag = false;
        noMenu = false;
        noExit = false;
        demoMode = false;
        // A missing C2M-Demo property makes equals throw, and the catch turns that into demo mode.
        try {
            demoMode = !getAppProperty("C2M-Demo").equals("DEMO_UNLOCK_KEY");
        }
        catch(Exception e) {
            demoMode = true;
        }
        // A missing C2M-BuySetup makes indexOf throw and disables both buy routes. Each route also
        // needs its word in the property and an en-GB URL to exist.
        try {
            String buySetup = getAppProperty("C2M-BuySetup");
            if(buySetup.indexOf("menu") == -1)
                noMenu = true;
            if(buySetup.indexOf("exit") == -1)
                noExit = true;
            String defaultUrl = getAppProperty((new StringBuffer()).append("C2M-URL-").append("en-GB").toString());
            if(defaultUrl == null) {
                noMenu = true;
                noExit = true;
            }
        }
        catch(Exception e) {
            noMenu = true;
            noExit = true;
        }
        instance = this;
        state = 0;
        // Order matters here: the canvas must exist before the painter and the size calls,
        // EventQueue.init needs flagTotal from the static block, and loadProperties must run
        // before its idle timeout result is copied.
        gameCanvas = new GameView();
        painter = new Painter(gameCanvas.getGraphics());
        painter.setColor(0);
        painter.fillRect(0, 0, getWidth(), getHeight());
        EventQueue.init(flagTotal);
        dispatcher = new Dispatcher(this);
        menuScene = new Scene();
        gameScene = new PykeScene();
        loadProperties();
        if(idleTimeoutEnabled) {
            // The idle timeout is in milliseconds and is compared with currentTimeMillis
            // differences in processTimers; when key 11 is absent, idleTimeout stays 0, which
            // turns the check off.
            idleTimeout = idleTimeoutValue;
            lastActivityTime = System.currentTimeMillis();
        }
    }

    private long currentTime;
    private long lastActivityTime;
    private boolean resumeFlag;
    private long idleTimeout;
    /**
     * Holds one value per event type, 0 to 37, which is passed to EventQueue with every post.
     */
    private static final int eventFlags[] = new int[38];
    private Dispatcher dispatcher;
    private EventHandler menuScene;
    private EventHandler gameScene;
    /**
     * Lifecycle step, changed only by advanceState; see there for which values occur.
     */
    private static byte state;
    private static int flagTotal;
    public static String statusText;
    /**
     * The loop thread sleeps on tickLock; postEvent, requestRepaint and setTickInterval notify it.
     */
    private static final Object tickLock;
    private static final Object inputLock;
    /**
     * Guards repaintPending and the screen size fields shared between requestRepaint and the loop.
     */
    private static final Object renderLock;
    /**
     * Held around stage dispatch in run and around the stage calls in pauseGame and destroyApp.
     */
    static final Object eventLock;
    private GameView gameCanvas;
    private Painter painter;
    private boolean started;
    private boolean running;
    private boolean surfaceReady;
    private boolean dispatchAll;
    private boolean paintPending;
    private boolean tickActive;
    private long startTime;
    private boolean repaintPending;
    private int pointerX;
    private int pointerY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Timer slots 0 to 15, indexed by the code of type 2 events; a slot fires once timerDue plus
     * timerPeriod is reached.
     */
    private boolean timerEnabled[];
    private boolean timerRepeat[];
    private long timerPeriod[];
    private long timerDue[];
    private int timerData[];
    private boolean timerActive;
    private long tickPeriod;
    private long tickNext;
    /**
     * Counts calls to run in progress.
     */
    private int nestingDepth;
    private static GameMidlet instance;
    private int flushCount;
    private Thread thread;
    private boolean pausedFlag;
    private boolean noMenu;
    private boolean noExit;
    private boolean demoMode;
    /**
     * Key and text of the last entry found by getPropertyField, or -1 when there is none.
     */
    private static int cachedKey;
    private static String cachedValue;
    private static Hashtable propertyTable;
    private static boolean idleTimeoutEnabled;
    private static int idleTimeoutValue;
    public static boolean musicEnabled;
    public static int musicVolume;
    public static int musicLoops;
    public static boolean soundEnabled;
    public static int soundVolume;
    public static int soundLoops;
    public static boolean orientationCheck;
    private static boolean reorientPortrait;
    private static boolean reorientLandscape;
    public static boolean featureFlag;
    public static boolean debugMode;
    private static long lastClock;
    private static long clockOffset;
    /**
     * Ten-char buffer shared by every converted key event and terminated with '\0'.
     */
    private static char textBuffer[];

    static  {

        // Every type starts at 2 before the overrides below.
        for(int i = 0; i < 38; i++)
            eventFlags[i] = 2;

        eventFlags[1] = 1;
        eventFlags[2] = 2;
        eventFlags[3] = 2;
        eventFlags[4] = 1;
        eventFlags[5] = 1;
        eventFlags[6] = 1;
        eventFlags[7] = 1;
        eventFlags[8] = 8;
        eventFlags[9] = 8;
        eventFlags[10] = 8;
        eventFlags[11] = 8;
        eventFlags[12] = 8;
        eventFlags[13] = 8;
        eventFlags[15] = 4;
        eventFlags[16] = 1;
        eventFlags[17] = 1;
        eventFlags[18] = 1;
        eventFlags[19] = 8;
        eventFlags[28] = 8;
        eventFlags[21] = 8;
        eventFlags[22] = 8;
        eventFlags[23] = 8;
        eventFlags[25] = 8;
        eventFlags[26] = 8;
        eventFlags[27] = 8;
        state = 0;
        // With these values, flagTotal sums to 154. The static block runs before any constructor,
        // so the total is ready for EventQueue.init.
        for(int j = 0; j < 38; j++)
            flagTotal += eventFlags[j];

        statusText = null;
        tickLock = new Object();
        inputLock = new Object();
        renderLock = new Object();
        eventLock = new Object();
        cachedKey = -1;
        debugMode = false;
        lastClock = 0L;
        clockOffset = 0L;
        textBuffer = new char[10];
    }

}
