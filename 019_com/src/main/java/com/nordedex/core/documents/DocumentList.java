package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

public interface DocumentList extends EventList<AnnotatedDocument>, DocumentPropertyProvider {
    /**
     * Checked exception reserved for a bad document ID.
     */
    public final static class IllegalIDException extends Exception {
    }

    public AnnotatedDocument getDocument(int index);

    public boolean addDocument(AnnotatedDocument selected);

    public boolean sameDocumentsAs(DocumentList documentSelection);

    public void addDocumentListener(DocumentListListener listener);

    public void removeDocumentListener(DocumentListListener listener);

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
