package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

/**
 * Interface implementing Geneious methods for adding/manipulating documents (probably in the local database)
 * used by Plugin Document classes while they perform operations. Implemented differently depending on context,
 * and passed to plugin documents.
 *
 * This class is by no means comprehensive of all operations document classes might want to do.
 */
public interface DocumentUtilitiesInterface {
    /**
     * Add a new document to the database.
     */
    void addDocumentByURN(AnnotatedPluginDocument document);

    /**
     * Get a document from the database.
     */
    AnnotatedPluginDocument getDocumentByURN(URN urn);

    /**
     * Create an annotated plugin document from a document, creating new information for its
     * when its annotations are created (like URN, creation date, etc).
     * @param document The document to wrap as an AnnotatedPluginDocument
     * @return The wrapped document.
     */
    AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument document);

    /**
     * Add multiple generated documents.
     *
     * @param newDocuments the documents to add
     * @param possiblyVisible if <code>true</code> the GUI will be notified of the background addition of the documents.  If you know for sure that one or more of the documents
     * have no ancestors in the view it is recommended that you set this to <code>false</code> to improve performance.
     * @param addedDocuments If not <code>null</code>, document at annotated plugin document at index i will wrap
     * the plugin document added at index i.  The underlying document not added but the annotated plugin document it wraps
     * will be replaced with an up to date annotated plugin document just prior to being sent to the background thread to
     * be added to the database.  This is different to adding all documents then getting the documents, in that if the same
     * URN is used for multiple documents, you will get the annotated plugin document for the latest added document with that
     * URN.
     */
    void addGeneratedDocuments(final List<AnnotatedPluginDocument> newDocuments, final boolean possiblyVisible, final List<AnnotatedPluginDocument> addedDocuments);

    /**
     * @return Annotated Document equivalent of {@link com.nordedex.geneious.publicapi.documents.DocumentUtilities#duplicateDocument(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, boolean)}
     */
    AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument actualWrapper, boolean quiet);

    /**
     * Scrolls a tree in the GUI to the given urns
     * @return whether the tree could be found.
     */
    boolean goToDocuments(List<URN> urns);
}
