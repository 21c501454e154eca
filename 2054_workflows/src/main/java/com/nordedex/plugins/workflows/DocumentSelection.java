/*
 * Holds the list of documents passed between workflow steps, optionally with a sequence selection,
 * but this class only lets callers read the document list.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.List;

public class DocumentSelection {
    private List<AnnotatedPluginDocument> documents;
    private SequenceSelection sequenceSelection;

    /**
     * Leaves the sequence selection null.
     */
    public DocumentSelection(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    public DocumentSelection(List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection) {
        this.documents = documents;
        this.sequenceSelection = sequenceSelection;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }
}
