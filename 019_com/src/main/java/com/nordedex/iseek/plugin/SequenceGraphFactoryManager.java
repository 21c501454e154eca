/*
 * Keeps a process-wide registry of sequence graph factories that plugins add and remove, exposed
 * to readers through a read-only view.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceGraphFactoryManager {

    private static List<SequenceGraphFactory> factories = new ArrayList<SequenceGraphFactory>();

    public static void registerFactory(SequenceGraphFactory factory) {
        factories.add(factory);
    }

    public static void unregisterFactory(SequenceGraphFactory factory) {
        factories.remove(factory);
    }

    public static List<SequenceGraphFactory> getFactories() {
        // The view tracks later register and unregister calls rather than copying the list.
        return Collections.unmodifiableList(factories);
    }
}
