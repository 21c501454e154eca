// Stand-in for org.virion.jam.util.SimpleListenerManager (JAM Swing toolkit; not served by any registry).
package org.virion.jam.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of {@link SimpleListener}s and fires them all. It is itself a listener, so one
 * manager can be chained to another.
 */
public class SimpleListenerManager implements SimpleListener {
    private final List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public SimpleListenerManager() {
    }

    /**
     * Creates a manager holding the listeners that the other manager holds now.
     */
    public SimpleListenerManager(SimpleListenerManager other) {
        synchronized (other.listeners) {
            listeners.addAll(other.listeners);
        }
    }

    public void add(SimpleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void remove(SimpleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public int size() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    /**
     * Calls every listener. Works on a copy, so a listener may add or remove listeners.
     */
    public void fire() {
        List<SimpleListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<SimpleListener>(listeners);
        }
        for (SimpleListener listener : copy) {
            listener.objectChanged();
        }
    }

    public void objectChanged() {
        fire();
    }
}
