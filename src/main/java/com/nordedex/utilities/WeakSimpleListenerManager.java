package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A SimpleListenerManager that holds its listeners in a WeakReferenceList.
 */
public class WeakSimpleListenerManager extends SimpleListenerManager {

    /**
     * Listeners are held weakly, so callers must keep their own reference or the listener may stop
     * receiving events.
     */
    private final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    public void add(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }

    public void remove(SimpleListener simpleListener) {
        listeners.remove(simpleListener);
    }

    public void fire() {
        for(SimpleListener listener : listeners.toList()) {
            listener.objectChanged();
        }
    }

    /**
     * Returns the number of (non garbage collected) listeners registered
     *
     * @return the number of registered listeners
     */
    public int size() {
        return listeners.toList().size();
    }

    /**
     * A change notice received here is relayed to every registered listener.
     */
    public void objectChanged() {
        fire();
    }
}
