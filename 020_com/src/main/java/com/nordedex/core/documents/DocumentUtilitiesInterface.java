package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.util.List;

/**
 * Entry point for document lookup by URN, creation, duplication, adding generated documents and
 * navigating to documents.
 */
public interface DocumentUtilitiesInterface extends DontObfuscateMethodNames, DontRemoveUnusedMethods{
    public void addDocumentByURN(AnnotatedPluginDocument document);

    /**
     * Gets an annotated document by URN.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN urn);

    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument d);

    public void addGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean goTo, List<AnnotatedPluginDocument> newSavedDocuments);

    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument docToDuplicate, boolean saveBesidesOriginal);

    /**
     * Expands the tree to show and select the specified documents.
     *
     * @param documentsToGoTo URNs of the documents to go to
     * @return true if the documents were selected and their table is visible on screen
     */
    public boolean goToDocuments(final List<URN> documentsToGoTo);
}
