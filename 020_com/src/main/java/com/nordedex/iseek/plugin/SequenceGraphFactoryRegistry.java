/*
 * Keeps a process-wide static list of sequence graph factories. Adding appends, so duplicates are
 * kept in order. Removing drops the first equal entry, if any. The getter returns a read-only view
 * that shows later additions and removals.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the registered {@link SequenceGraphFactory} instances.
 */
public class SequenceGraphFactoryRegistry {
    private static List<SequenceGraphFactory> sequenceGraphFactories = new ArrayList<SequenceGraphFactory>();

    public static void addSequenceGraphFactory(SequenceGraphFactory factory) {
        sequenceGraphFactories.add(factory);
    }

    public static void removeSequenceGraphFactory(SequenceGraphFactory factory) {
        sequenceGraphFactories.remove(factory);
    }

    public static List<SequenceGraphFactory> getSequenceGraphFactories() {
        return Collections.unmodifiableList(sequenceGraphFactories);
    }
}
