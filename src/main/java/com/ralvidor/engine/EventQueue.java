package com.ralvidor.engine;

import java.util.Vector;

// The engine's event queue, first in first out; each queued event is one of these.
// All static and synchronized, as keys come from the display's thread while the game's thread polls.
public final class EventQueue {

    public static synchronized void init(int capacity) {
        queue = new Vector(capacity);
    }

    // The new event is dropped when limit events of its type are already queued.
    public static synchronized void post(int type, int code, int value, Object data, int delivery, int limit) {
        if(count(type) >= limit)
            return;
        EventQueue event = new EventQueue();
        event.type = type;
        event.code = code;
        event.value = value;
        event.data = data;
        event.delivery = delivery;
        queue.addElement(event);
    }

    public static synchronized EventQueue poll() {
        if(queue.isEmpty())
            return null;
        EventQueue event = (EventQueue) queue.elementAt(0);
        queue.removeElementAt(0);
        return event;
    }

    public static synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public static synchronized boolean contains(int type) {
        return count(type) > 0;
    }

    private static int count(int type) {
        int queued = 0;
        for(int i = 0; i < queue.size(); i++) {
            if(((EventQueue) queue.elementAt(i)).type == type)
                queued++;
        }
        return queued;
    }

    public static void remove(int type, int code, int value) {
        drop(type, code, value, true, 0);
    }

    public static void removeAll(int type) {
        drop(type, 0, 0, false, 0);
    }

    // Drops every queued event whose delivery shares a bit with the mask.
    public static void clear(int mask) {
        drop(-1, 0, 0, false, mask);
    }

    private static synchronized void drop(int type, int code, int value, boolean exact, int mask) {
        for(int i = queue.size() - 1; i >= 0; i--) {
            EventQueue event = (EventQueue) queue.elementAt(i);
            if((event.delivery & mask) != 0 || event.type == type && (!exact || event.code == code && event.value == value))
                queue.removeElementAt(i);
        }
    }

    public int type;
    public int code;
    public int value;
    public Object data;
    private int delivery;
    private static Vector queue = new Vector();
}
