/*
 * Broadcasts plugin hook changes (actions, document viewer factories and sequence annotation
 * generators) to listeners held in a static list shared across the process. Each fire method loops
 * over all registered listeners in registration order and calls one callback on each. There is no
 * way to unregister, and a listener registered twice is called twice.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class HookRegistry {

    /**
     * Static and unsynchronized, so registration and firing are expected to happen on the same
     * thread.
     */
    private static List<HookListener> listeners = new ArrayList<HookListener>();
    public static void fireActionAdded(GeneiousAction addHook) {
        for(HookListener listener : listeners) {
            listener.onActionAdded(addHook);
        }
    }

    public static void fireActionRemoved(GeneiousAction addHook) {
        for(HookListener listener : listeners) {
            listener.onActionRemoved(addHook);
        }
    }

    public static void fireViewerFactoryRemoved(DocumentViewerFactory addHook) {
        for(HookListener listener : listeners) {
            listener.onViewerFactoryAdded(addHook);
        }
    }

    public static void fireViewerFactoryAdded(DocumentViewerFactory addHook) {
        for(HookListener listener : listeners) {
            listener.onViewerFactoryRemoved(addHook);
        }
    }

    public static void fireGeneratorRemoved(SequenceAnnotationGenerator addHook) {
        for(HookListener listener : listeners) {
            listener.onGeneratorRemoved(addHook);
        }
    }

    public static void fireGeneratorAdded(SequenceAnnotationGenerator addHook) {
        for(HookListener listener : listeners) {
            listener.onGeneratorAdded(addHook);
        }
    }

    /**
     * Listeners only see events fired after they register; earlier additions are not replayed.
     */
    public static void registerListener(HookListener listener) {
        listeners.add(listener);
    }

    /**
     * Implementations receive the same object that was passed to the fire method.
     */
    public interface HookListener {
        public void onActionAdded(GeneiousAction addHook);
        public void onActionRemoved(GeneiousAction addHook);
        public void onViewerFactoryRemoved(DocumentViewerFactory addHook);
        public void onViewerFactoryAdded(DocumentViewerFactory addHook);
        public void onGeneratorRemoved(SequenceAnnotationGenerator addHook);
        public void onGeneratorAdded(SequenceAnnotationGenerator addHook);

    }
}
