/*
 * Keeps a list of Callback listeners and calls each one on fireChanged. Calls run over a copy
 * taken under the lock, so a listener can add or remove listeners mid-fire, and no lock is held
 * while listeners run.
 */
package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.List;

public class SearchModel {

    private final List<Callback> listeners = new ArrayList<Callback>();

    private List<Callback> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<Callback>(listeners);
        }
    }

    public void addListener(Callback listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Callback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void fireChanged() {
        for (Callback listener : copyListeners()) {
            listener.call();
        }
    }
}
