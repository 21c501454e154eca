/*
 * Carries a list of annotated documents as one event payload; the getter returns the same list
 * reference that was passed in.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

public class DocumentBatch {

    private final List<AnnotatedPluginDocument> documents;

    public DocumentBatch(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

}
