/*
 * Routes add, remove and fire to a weak list instead of the superclass's own storage, so
 * registering a listener does not keep it reachable, and collected listeners drop out whenever the
 * list is iterated.
 */
package com.nordedex.geneious.publicapi.utilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A SimpleListenerManager that only holds weak references to its listeners.
 */
public class WeakSimpleListenerManager extends SimpleListenerManager {

    private final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    @Override
    public void add(SimpleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fire() {
        // Iterates a copy, so listeners added or removed from inside objectChanged do not disturb
        // this loop.
        for (SimpleListener listener : listeners.toList()) {
            listener.objectChanged();
        }
    }

    public int size() {
        return listeners.toList().size();
    }

    @Override
    public void objectChanged() {
        fire();
    }
}
