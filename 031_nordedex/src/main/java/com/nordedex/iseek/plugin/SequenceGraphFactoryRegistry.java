/*
 * Keeps one process-wide list of sequence graph factories guarded by the class lock. register
 * appends and allows duplicates, unregister removes one matching entry, and getFactories returns
 * an unmodifiable snapshot that later changes do not affect.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceGraphFactoryRegistry {
    private static List<SequenceGraphFactory> factories = new ArrayList<SequenceGraphFactory>();

    public static synchronized void register(SequenceGraphFactory factory) {
        factories.add(factory);
    }

    public static synchronized void unregister(SequenceGraphFactory factory) {
        factories.remove(factory);
    }

    public static synchronized List<SequenceGraphFactory> getFactories() {
        // The copy is made while the lock is held, so callers can iterate it without locking.
        return Collections.unmodifiableList(new ArrayList<SequenceGraphFactory>(factories));
    }
}
