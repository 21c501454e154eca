/*
 * Event list of annotated documents that also acts as a field accessor, adding row lookup,
 * containment checks and change listeners. Its nested ResultList helpers turn a list into arrays
 * or a plain copy, each treating a null list as empty and returning an empty result.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

public interface AnnotatedDocumentList extends EventList<AnnotatedDocument>, DocumentFieldAccessor {

    final class ResultList {
        public static AnnotatedPluginDocument[] toDocumentArray(AnnotatedDocumentList list){
            List<AnnotatedPluginDocument> result = new ArrayList<>();
            if(list != null)
            for (AnnotatedDocument item : list) {
                // Each element must be an AnnotatedDocumentImplementation, or the cast throws
                // ClassCastException.
                result.add((AnnotatedDocumentImplementation) item);
            }
            return result.toArray(new AnnotatedPluginDocument[0]);
        }

        @SuppressWarnings("unchecked")
        public static Class<? extends PluginDocument>[] getDocumentClasses(AnnotatedDocumentList documents) {
            List<Class<? extends PluginDocument>> result = new ArrayList<Class<? extends PluginDocument>>();
            if(documents != null) {
                for (AnnotatedDocument document : documents) {
                    // One class per document in list order, so duplicates are kept: two documents
                    // of the same class give two equal entries.
                    result.add(document.getDocumentClass());
                }
            }
            return result.toArray(new Class[0]);
        }

        public static List<AnnotatedDocument> copyToList(AnnotatedDocumentList documentList) {
            List<AnnotatedDocument> result = new ArrayList<AnnotatedDocument>();
            if(documentList != null) {
                // The read lock is held for the whole copy so writers using the list's lock cannot
                // change it mid-iteration; finally releases it even if iteration throws.
                documentList.getReadWriteLock().readLock().lock();
                try {
                    for (AnnotatedDocument annotatedDocument : documentList) {
                        result.add(annotatedDocument);
                    }
                    return result;
                } finally {
                    documentList.getReadWriteLock().readLock().unlock();
                }
            }

            return result;
        }

    }

    AnnotatedDocument getDocument(int rowIndex);

    boolean contains(AnnotatedDocument textFilterable);

    boolean includesAll(AnnotatedDocumentList sourceList);

    void addChangeListener(AnnotatedDocumentListener listener);

    void removeChangeListener(AnnotatedDocumentListener listener);
}
