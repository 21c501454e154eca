/*
 * Holds its own list of documents, made by passing each given document through d.b with an empty
 * progress listener, plus an optional sequence selection. A DocumentOperationException thrown for
 * any document ends construction.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.operations.d;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class DocumentBatch {
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private SequenceSelection selection;

    public DocumentBatch(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The one-argument form leaves the selection null.
        this(documents, null);
    }

    public DocumentBatch(List<AnnotatedPluginDocument> documents, SequenceSelection selection) throws DocumentOperationException {
        for (AnnotatedPluginDocument apd : documents) {
            this.documents.add(d.b(apd, ProgressListener.EMPTY));
        }
        this.selection = selection;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        // Returns the internal list itself, so changes made by a caller change this batch.
        return documents;
    }
}
