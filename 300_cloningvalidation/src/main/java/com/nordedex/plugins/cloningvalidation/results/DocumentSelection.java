/*
 * Holds a list of documents and one document marked as selected. The list is stored as passed and
 * never replaced; the selection starts null, and the setter accepts any document or null without
 * checking it against the list.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

public class DocumentSelection {
    private AnnotatedPluginDocument selectedDocument;
    private final List<AnnotatedPluginDocument> documents;

    public DocumentSelection(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    public AnnotatedPluginDocument getSelectedDocument() {
        return selectedDocument;
    }

    public void setSelectedDocument(AnnotatedPluginDocument doc) {
        this.selectedDocument = doc;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }
}
