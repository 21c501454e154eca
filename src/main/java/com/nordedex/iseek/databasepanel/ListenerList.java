/*
 * Holds ModelListeners and calls modelChanged on each one. Adding, removing and copying all lock
 * the list. notifyListeners iterates over a copy taken under the lock and calls listeners outside
 * it, so a listener may add or remove listeners during notification. Such changes take effect from
 * the next notifyListeners call.
 */
package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.List;

public class ListenerList {
    private final List<ModelListener> listeners = new ArrayList();

    private List<ModelListener> copyListeners() {
        ArrayList<ModelListener> copy;
        List<ModelListener> list = this.listeners;
        synchronized (list) {
            copy = new ArrayList<ModelListener>(this.listeners);
        }
        return copy;
    }

    public void addListener(ModelListener listener) {
        List<ModelListener> list = this.listeners;
        synchronized (list) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ModelListener listener) {
        List<ModelListener> list = this.listeners;
        synchronized (list) {
            this.listeners.remove(listener);
        }
    }

    public void notifyListeners() {
        List<ModelListener> currentListeners = this.copyListeners();
        for (ModelListener listener : currentListeners) {
            listener.modelChanged();
        }
    }
}
