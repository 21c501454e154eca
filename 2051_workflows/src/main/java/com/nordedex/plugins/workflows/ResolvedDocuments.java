/*
 * Holds one batch of documents with an optional sequence selection; the workflow runner passes
 * lists of these batches from step to step. The constructor passes each input document through d.b
 * with an empty progress listener and keeps the results in their input order.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.operations.d;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * An input to a {@link WorkflowElement}. Really a pair of the resolved documents
 * and the {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection}.
 */
public class ResolvedDocuments {

    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private SequenceSelection selection;


    /**
     * Leaves the selection null; an empty input list gives an empty batch.
     */
    public ResolvedDocuments(List<AnnotatedPluginDocument> inputDocuments) throws DocumentOperationException {
        this(inputDocuments, null);
    }

    public ResolvedDocuments(List<AnnotatedPluginDocument> inputDocuments, SequenceSelection selection) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : inputDocuments) {
            documents.add(d.b(document, ProgressListener.EMPTY));
        }

        this.selection = selection;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every later reader
     * of this batch.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }
}
