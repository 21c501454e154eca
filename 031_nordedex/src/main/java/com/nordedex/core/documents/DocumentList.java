package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A very restricted version of the interface to a database. 
 * It uses an EventList to get the documents in the database
 * and doesn't provide access to the ID of the documents in the
 * database
 */

public interface DocumentList extends EventList, DocumentPropertyProvider {
    /**
     * Checked exception with no message or fields; callers tell cases apart only by type.
     */
    public static final class IllegalIDException extends Exception {}


    AnnotatedDocument getDocument(int i);

    boolean addDocument(AnnotatedDocument internalDocument);

    /**
     * Compares the document contents of two lists, not their identity as objects.
     */
    boolean sameDocumentsAs(DocumentList documentList);

    public void addDocumentListener(DocumentListener listener);

    public void removeDocumentListener(DocumentListener listener);

    public static final class Utilities {
        /**
         * @param documentList the DocumentList
         * @return all the documents in the document list
         */
        public static PluginDocument[] getInternalDocuments(DocumentList documentList) {
            // Every helper here treats a null list as empty and returns an empty array or list
            // rather than throwing.
            List<PluginDocument> documents = new ArrayList<PluginDocument>();
            if(documentList != null) {
                // The raw EventList is cast to Iterable<AnnotatedDocument>, so a list holding
                // other element types fails with ClassCastException during iteration.
                for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) documentList) {
                    documents.add((annotatedDocument).getInternalDocument());
                }
            }
            return documents.toArray(new PluginDocument[0]);
        }


        /**
         * convert an array of AnnotatedPluginDocument to an array of PluginDocument
         * @param documentList the DocumentList
         * @return all the documents in the document list
         */
        public static PluginDocument[] getInternalDocuments(AnnotatedPluginDocument[] documentList) {
            List<PluginDocument> documents = new ArrayList<PluginDocument>();
            if(documentList != null) {
                for (AnnotatedPluginDocument annotatedDocument : documentList) {
                    // Each array element must really be an AnnotatedDocument, or the cast throws
                    // ClassCastException.
                    documents.add(((AnnotatedDocument)annotatedDocument).getInternalDocument());
                }
            }
            return documents.toArray(new PluginDocument[0]);
        }

        public static AnnotatedPluginDocument[] getInternalAnnotatedDocuments(DocumentList documentList) {
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            if(documentList != null) {
                for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) documentList) {
                    // Narrower than the declared loop type: every element must be an
                    // AnnotatedDocumentImplementation, not just any AnnotatedDocument.
                    documents.add(((AnnotatedDocumentImplementation)annotatedDocument));
                }
            }
            return documents.toArray(new AnnotatedPluginDocument[0]);
        }

        public static Class[] getInternalDocumentClasses(DocumentList documentList) {
            List<Class> documents = new ArrayList<Class>();
            if(documentList != null) {
                for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) documentList) {
                    // Reads the class without converting the document, so this can be cheaper than
                    // getInternalDocuments for large lists.
                    documents.add((annotatedDocument).getDocumentClass());
                }
            }
            return documents.toArray(new Class[0]);
        }


        public static List asList(DocumentList documentList) {
            // Returns a fresh ArrayList snapshot; later changes to the DocumentList are not
            // reflected, and edits to the result do not reach the list.
            List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
            if(documentList != null) {
                for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) documentList) {
                    documents.add(annotatedDocument);
                }
            }
            return documents;
        }

    }
}
