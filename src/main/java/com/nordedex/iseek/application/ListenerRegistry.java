package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage ally actions added to Geneious and their listeners.
 */
public class ListenerRegistry {

    /**
     * Not synchronized; listeners are called in registration order and duplicates receive each
     * event once per registration.
     */
    private static List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Should be called when a new action is added to Geneious
     */
    public static void fireActionAdded(GeneiousAction action) {
        // A listener that throws stops delivery to the listeners after it.
        for(Listener l : listeners) {
            l.actionAdded(action);
        }
    }

    /**
     * Should be called when an action is removed from Geneious
     */
    public static void fireActionRemoved(GeneiousAction action) {
        for(Listener l : listeners) {
            l.actionRemoved(action);
        }
    }

    /**
     * Should be called when a document viewer is removed
     */
    public static void fireViewerRemoved(DocumentViewerFactory viewerFactory) {
        for(Listener l : listeners) {
            l.viewerRemoved(viewerFactory);
        }
    }

    /**
     * Should be called when a new document viewer is added
     */
    public static void fireViewerAdded(DocumentViewerFactory viewerFactory) {
        for(Listener l : listeners) {
            l.viewerAdded(viewerFactory);
        }
    }

    /**
     * Should be called when a generator is removed
     */
    public static void fireGeneratorRemoved(SequenceAnnotationGenerator generator) {
        for (Listener listener : listeners) {
            listener.generatorRemoved(generator);
        }
    }

    /**
     * Should be called when a new generator is added
     */
    public static void fireGeneratorAdded(SequenceAnnotationGenerator generator) {
        for (Listener listener : listeners) {
            listener.generatorAdded(generator);
        }
    }

    /**
     * Adds an ally action listener to the registry.
     */
    public static void addListener(Listener l) {
        // The same listener may be added twice; the list does not check for duplicates.
        listeners.add(l);
    }

    /**
     * Removes an ally action listener from the registry.
     */
    public static void removeListener(Listener l) {
        // Removes only the first matching registration, so a listener added twice stays registered
        // once.
        listeners.remove(l);
    }

    /**
     * Interface for listeners to register ally action events with
     */
    public interface Listener {
        /**
         * Called when a new ally action is added.
         *
         * @param action The newly added action.
         */
        public void actionAdded(GeneiousAction action);

        /**
         * Called when an ally action is removed
         *
         * @param action The removed action
         */
        public void actionRemoved(GeneiousAction action);

        /**
         * Called when a new document viewer is added
         */
        public void viewerAdded(DocumentViewerFactory viewerFactory);

        /**
         * Called when a new document viewer is removed
         */
        public void viewerRemoved(DocumentViewerFactory viewerFactory);

        /**
         * Called when a annotation generator is added
         */
        public void generatorAdded(SequenceAnnotationGenerator generator);

        /**
         * Called when a annotation generator is removed
         */
        public void generatorRemoved(SequenceAnnotationGenerator generator);
    }
}
