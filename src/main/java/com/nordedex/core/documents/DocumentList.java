package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public interface DocumentList extends EventList<AnnotatedDocument>, DocumentPropertyProvider {
    /**
     * Checked exception reserved for a bad document ID.
     */
    public final static class IllegalIDException extends Exception {
    }

    /**
     * How far a list that is filled in the background has been filled.
     */
    public enum Status {
        /**
         * A list that is interrupted moves to INTERRUPTED and never to POPULATED, so completion
         * listeners are not fired for it.
         */
        UNPOPULATED, POPULATING, POPULATED, INTERRUPTED;
    }

    public AnnotatedDocument getDocument(int index);

    public boolean addDocument(AnnotatedDocument selected);

    public boolean sameDocumentsAs(DocumentList documentSelection);

    public void addDocumentListener(DocumentListListener listener);

    public void removeDocumentListener(DocumentListListener listener);

    /**
     * A lock that readers taking a consistent copy of the list hold (together with the read lock);
     * holding it keeps such readers out while a batch of changes is made.
     */
    public Lock getReadBlockingLock();

    /**
     * @return a copy of the documents' properties and of the property fields, unaffected by later
     *         changes to the list
     */
    public DocumentPropertyMap getPropertyProviderCopy();

    /**
     * Converts lists of documents.
     */
    public static final class Converter {
        private Converter() {
        }

        public static AnnotatedPluginDocument[] toArray(List<? extends AnnotatedPluginDocument> documents) {
            return documents.toArray(new AnnotatedPluginDocument[0]);
        }
    }

    /**
     * Copies document lists.
     */
    public static final class Copier {
        private Copier() {
        }

        /**
         * @return a copy of the documents in the list, taken under its read lock; empty for null
         */
        public static List<AnnotatedPluginDocument> copy(DocumentList documentList) {
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            if (documentList == null) {
                return documents;
            }
            documentList.getReadWriteLock().readLock().lock();
            try {
                documents.addAll(documentList);
            } finally {
                documentList.getReadWriteLock().readLock().unlock();
            }
            return documents;
        }
    }

    public static final class Utilities {

        /**
         * Every element must be an AnnotatedDocumentImplementation or the cast throws
         * ClassCastException; a null list gives an empty array.
         */
        public static AnnotatedPluginDocument[] getInternalAnnotatedDocuments(DocumentList documentSelection) {
            List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
            if(documentSelection == null)
                return list.toArray(new AnnotatedPluginDocument[0]);
            for(AnnotatedDocument doc : documentSelection) {
                list.add((AnnotatedDocumentImplementation) doc);
            }
            return list.toArray(new AnnotatedPluginDocument[0]);
        }

        /**
         * Order and duplicates follow the list; null gives an empty array.
         */
        public static Class<? extends PluginDocument>[] getInternalDocumentClasses(DocumentList documentSelection) {
            List<Class<? extends PluginDocument>> list = new ArrayList<Class<? extends PluginDocument>>();
            if(documentSelection == null)
                return list.toArray(new Class[0]);
            for(AnnotatedDocument doc : documentSelection) {
                list.add(doc.getDocumentClass());
            }
            return list.toArray(new Class[0]);
        }

        /**
         * @param documentSelection The list to wrap
         * @return A list containing the documents of the supplied DocumentSelection
         */
        public static List<AnnotatedDocument> asList(DocumentList documentSelection) {
            List<AnnotatedDocument> annotatedDocuments = new ArrayList<AnnotatedDocument>();
            if(documentSelection == null)
                return annotatedDocuments;
            documentSelection.getReadWriteLock().readLock().lock();
            try {
            for(AnnotatedDocument annotatedDocument : documentSelection) {
                annotatedDocuments.add(annotatedDocument);
                }
            }finally {
                documentSelection.getReadWriteLock().readLock().unlock();	
            }
            return annotatedDocuments;
        }
    }
}
