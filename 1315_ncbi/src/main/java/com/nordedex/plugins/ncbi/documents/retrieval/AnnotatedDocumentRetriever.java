/*
 * Subclass of DocumentRetriever that changes only what happens to each retrieved document.
 * documentRetrieved passes the annotated document to addDocument and never reads the plugin
 * document. The five constructors pass a message string and one of three callback kinds, with or
 * without an accession list, straight to the superclass.
 */
package com.nordedex.plugins.ncbi.documents.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentCallback;

import java.util.List;

/**
 * Retriever that passes on each retrieved annotated document without using its plugin document.
 */
public class AnnotatedDocumentRetriever extends DocumentRetriever {

    public AnnotatedDocumentRetriever(String messageString, DocumentFileImporter.ImportCallback callback, List<String> accessions) {
        super(messageString, callback, accessions);
    }

    public AnnotatedDocumentRetriever(String messageString, RetrieveCallback callback) {
        super(messageString, callback);
    }

    public AnnotatedDocumentRetriever(String messageString, DocumentCallback callback) {
        super(messageString, callback);
    }

    public AnnotatedDocumentRetriever(String messageString, DocumentFileImporter.ImportCallback callback) {
        super(messageString, callback);
    }

    public AnnotatedDocumentRetriever(String messageString, RetrieveCallback callback, List<String> accessions) {
        super(messageString, callback, accessions);
    }

    /**
     * Overrides the superclass hook. The pluginDocument argument is ignored, so only the annotated
     * wrapper is handed to addDocument.
     */
    @Override
    protected void documentRetrieved(final AnnotatedPluginDocument newAnnotatedPluginDocument, PluginDocument pluginDocument) {
            addDocument(newAnnotatedPluginDocument);
    }
}
