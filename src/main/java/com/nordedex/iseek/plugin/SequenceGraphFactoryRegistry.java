package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used to keep a registry of SequenceGraphFactory implementations.
 */
public class SequenceGraphFactoryRegistry {

    /**
     * Guarded by the class lock; all access goes through the synchronized methods.
     */
    private static List<SequenceGraphFactory> factories = new ArrayList<SequenceGraphFactory>();

    public synchronized static void register(SequenceGraphFactory factory) {
        factories.add(factory);
    }

    public synchronized static void unregister(SequenceGraphFactory factory) {
        factories.remove(factory);
    }

    /**
     * A copy of registered SequenceGraphFactories.
     * @return a list of SequenceGraphFactories.
     */
    public synchronized static List<SequenceGraphFactory> getFactories() {
        // A snapshot is returned, so later registrations do not affect a list already handed out,
        // and callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<SequenceGraphFactory>(factories));
    }
}
