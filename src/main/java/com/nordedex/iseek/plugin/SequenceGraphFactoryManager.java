package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceGraphFactoryManager {

    private static List factories = new ArrayList();

    /**
     * Adds a new graph factory to be used when generating sequence graphs.
     * @param f the factory to add
     */
    public static void addFactory(SequenceGraphFactory f) {
        factories.add(f);
    }

    /**
     * Removes a graph factory so it can no longer be used to generate sequence
     * graph display panels.
     * @param f the factory to remove
     */
    public static void removeFactory(SequenceGraphFactory f) {
        // If the factory was added more than once, only the first entry is removed.
        factories.remove(f);
    }

    /**
     * @return an unmodifiable list of factories that can be used to generate graph representations of sequences
     */
    public static List getFactories() {
        // The returned list is a read-only view, so later adds and removes show through it.
        return Collections.unmodifiableList(factories);
    }
}
