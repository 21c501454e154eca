/*
 * Static event hub that forwards additions and removals of actions, document viewers and sequence
 * annotation generators to every registered ActionsManagerListener. Each add or remove method
 * calls the matching listener method on each listener in registration order, and nothing is stored
 * except the listener list.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class ActionsManager {
    /**
     * A plain ArrayList shared by all callers. A listener added twice is notified twice, and
     * adding or removing listeners from inside a callback makes the for-each loop fail with
     * ConcurrentModificationException.
     */
    private static List<ActionsManagerListener> listeners = new ArrayList<ActionsManagerListener>();
    public interface ActionsManagerListener {
        public void actionAdded(GeneiousAction action);
        public void actionRemoved(GeneiousAction action);
        public void viewerAdded(DocumentViewerFactory factory);
        public void viewerRemoved(DocumentViewerFactory factory);
        public void annotationGeneratorAdded(SequenceAnnotationGenerator factory);
        public void annotationGeneratorRemoved(SequenceAnnotationGenerator factory);
    }

    public static void addAction(GeneiousAction action) {
        for(ActionsManagerListener listener : listeners) {
            listener.actionAdded(action);
        }
    }

    public static void removeAction(GeneiousAction action) {
        for(ActionsManagerListener listener : listeners) {
            listener.actionRemoved(action);
        }
    }

    public static void removeViewer(DocumentViewerFactory action) {
        for(ActionsManagerListener listener : listeners) {
            listener.viewerRemoved(action);
        }
    }

    public static void addViewer(DocumentViewerFactory action) {
        for(ActionsManagerListener listener : listeners) {
            listener.viewerAdded(action);
        }
    }

    public static void addAnnotationGenerator(SequenceAnnotationGenerator action) {
        for(ActionsManagerListener listener : listeners) {
            listener.annotationGeneratorAdded(action);
        }        
    }

    public static void removeAnnotationGenerator(SequenceAnnotationGenerator action) {
        for(ActionsManagerListener listener : listeners) {
            listener.annotationGeneratorRemoved(action);
        }        
    }

    public static void addActionManagerListener(ActionsManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence of the listener.
     */
    public static void removeActionManagerListener(ActionsManagerListener listener) {
        listeners.remove(listener);
    }

}
