/*
 * Keeps a list of ActivationListener callbacks and notifies all of them at once. Adding and
 * removing lock the list, while activateAll and deactivateAll loop over a copy taken under that
 * lock.
 */
package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.List;

public class ActivationListenerGroup {

    private final List<ActivationListener> listeners = new ArrayList<ActivationListener>();

    /**
     * The copy lets callbacks run without holding the lock, and lets them add or remove listeners
     * without disturbing the loop.
     */
    private List<ActivationListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<ActivationListener>(listeners);
        }
    }

    public void addListener(ActivationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActivationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void activateAll() {
        for (ActivationListener listener : copyListeners()) {
            listener.activate();
        }
    }

    public void deactivateAll() {
        for (ActivationListener listener : copyListeners()) {
            listener.deactivate();
        }
    }

}
