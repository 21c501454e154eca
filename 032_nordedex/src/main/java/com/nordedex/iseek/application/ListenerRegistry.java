/*
 * Keeps a static list of RegistryListener objects and fans out add and remove events for actions,
 * document viewer factories and sequence annotation generators. Each notify method calls the
 * matching callback on every registered listener, in registration order and on the caller's
 * thread. A listener stays registered until removeListener is called with the same object.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows us to register listeners which are just notified every time an object is added or removed of the
 * appropriate type.
 */
public class ListenerRegistry {
    /**
     * A plain list: adding the same listener twice makes it receive each event twice, and
     * removeListener drops only one occurrence.
     */
    private static List<RegistryListener> listeners = new ArrayList<RegistryListener>();

    public static void notifyActionAdded(GeneiousAction a) {
        for(RegistryListener listener : listeners) {
            listener.onActionAdded(a);
        }
    }

    public static void notifyActionRemoved(GeneiousAction a) {
        for(RegistryListener listener : listeners) {
            listener.onActionRemoved(a);
        }
    }

    public static void notifyViewerRemoved(DocumentViewerFactory a) {
        for(RegistryListener listener : listeners) {
            listener.onViewerRemoved(a);
        }
    }

    public static void notifyViewerAdded(DocumentViewerFactory a) {
        for(RegistryListener listener : listeners) {
            listener.onViewerAdded(a);
        }
    }



    public static void notifyGeneratorAdded(SequenceAnnotationGenerator a) {
        for(RegistryListener listener : listeners) {
            listener.onGeneratorAdded(a);
        }
    }
    public static void notifyGeneratorRemoved(SequenceAnnotationGenerator a) {
        for(RegistryListener listener : listeners) {
            listener.onGeneratorRemoved(a);
        }
    }

    public static void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Implementers receive every kind of event, so each must provide all six callbacks even if it
     * ignores some.
     */
    public interface RegistryListener {
        public void onActionAdded(GeneiousAction a);
        public void onActionRemoved(GeneiousAction a);
        public void onViewerAdded(DocumentViewerFactory a);
        public void onViewerRemoved(DocumentViewerFactory a);
        public void onGeneratorAdded(SequenceAnnotationGenerator a);
        public void onGeneratorRemoved(SequenceAnnotationGenerator a);
    }
}
