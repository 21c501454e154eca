/*
 * Maps each document to a manager holding the listeners registered for it, all in one static map
 * guarded by the class lock. A manager is created on the first addListener for a document and
 * dropped when removeListener takes out its last listener or when clearListeners is called.
 * fireListeners notifies the listeners of one document and does nothing when none are registered.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/*
 * keeps track of listeners interested in particular documents.
 */

class DocumentListenerRegistry {

    /**
     * Keys match by the document's equals and hashCode; entries keep their documents and listeners
     * reachable until they are removed.
     */
    private static final Map<AnnotatedPluginDocument, SimpleListenerManager> listenersByDocument = new HashMap<AnnotatedPluginDocument, SimpleListenerManager>();
    public static synchronized void addListener(AnnotatedPluginDocument document, SimpleListener listener) {
        assert (document != null && listener != null);
        if(!listenersByDocument.containsKey(document)) {
            listenersByDocument.put(document, new SimpleListenerManager());
        }
        listenersByDocument.get(document).add(listener);
    }

    public static synchronized void fireListeners(AnnotatedPluginDocument document) {
        assert (document != null);
        SimpleListenerManager manager = listenersByDocument.get(document);
        if(manager != null) {
            // Listeners run while the class lock is held, so other threads calling into the
            // registry wait until they return.
            manager.fire();
        }
    }

    public static synchronized void removeListener(AnnotatedPluginDocument document, SimpleListener listener) {
        assert (document != null && listener != null);
        SimpleListenerManager manager = listenersByDocument.get(document);
        if(manager != null) {
            manager.remove(listener);
            // Dropping the entry once it is empty keeps the map from filling with managers that
            // have no listeners.
            if(manager.size() == 0) {
                listenersByDocument.remove(document);
            }
        }
    }

    public static synchronized void clearListeners(AnnotatedPluginDocument document) {
        assert (document != null);
        listenersByDocument.remove(document);
    }
}
