package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Index of the documents currently loaded in memory, by URN. Documents are held weakly, so an
 * entry disappears once nothing else uses its document.
 */
public class DocumentIndex {
    private static final Map<URN, WeakReference<AnnotatedPluginDocument>> documents = new HashMap<URN, WeakReference<AnnotatedPluginDocument>>();

    private DocumentIndex() {
    }

    /**
     * Records the document under its current URN. Documents without a URN are ignored.
     */
    public static synchronized void register(AnnotatedPluginDocument document) {
        URN urn = document.getURN();
        if (urn != null) {
            documents.put(urn, new WeakReference<AnnotatedPluginDocument>(document));
        }
    }

    /**
     * @return the loaded document with this URN, or null if none is loaded
     */
    public static synchronized AnnotatedPluginDocument getLoadedDocument(URN urn) {
        WeakReference<AnnotatedPluginDocument> reference = documents.get(urn);
        if (reference == null) {
            return null;
        }
        AnnotatedPluginDocument document = reference.get();
        if (document == null) {
            documents.remove(urn);
        }
        return document;
    }

    /**
     * Forgets the loaded documents whose URNs match, so that they are loaded again when next
     * needed.
     */
    public static synchronized void unloadDocuments(Predicate<URN> condition) {
        for (Iterator<Map.Entry<URN, WeakReference<AnnotatedPluginDocument>>> it = documents.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<URN, WeakReference<AnnotatedPluginDocument>> entry = it.next();
            if (entry.getValue().get() == null || condition.test(entry.getKey())) {
                it.remove();
            }
        }
    }
}
