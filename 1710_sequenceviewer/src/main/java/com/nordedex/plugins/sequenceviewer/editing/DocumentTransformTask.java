/*
 * Runs as a progress task that builds a new sequence list document from the given one by passing
 * its sequences through an AnnotationRemovingTransformer, using the viewer's transform options.
 * The task hands itself to the transformer, so the flag (the addToBottom value) and name given to
 * the constructor are what the transformer has to work with. run only delegates to
 * transformDocument.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

/**
 * Creates a new document by removing annotations from the sequences of a document.
 */
class DocumentTransformTask implements RunnableWithProgress<DefaultSequenceListDocument> {
    final boolean flag;
    final String name;
    final DefaultSequenceListDocument document;
    final SequenceViewerEditing editing;

    DocumentTransformTask(SequenceViewerEditing editing, boolean addToBottom, String name, DefaultSequenceListDocument document) {
        this.editing = editing;
        this.flag = addToBottom;
        this.name = name;
        this.document = document;
    }

    public DefaultSequenceListDocument transformDocument(ProgressListener progressListener) {
        AnnotationRemovingTransformer transformer = new AnnotationRemovingTransformer(this);
        try {
            return document.createNewDocumentByTransformingSequences(editing.viewer.getTransformOptions(), transformer, progressListener);
        } catch (DocumentOperationException e) {
            // On failure the result is null; the error dialog is skipped when the progress
            // listener reports a cancel, so a cancelled run ends quietly.
            if(!progressListener.isCanceled()) {
                ErrorUtilities.reportError("Failed to delete annotations", e);
            }
            return null;
        }
    }

    @Override
    public DefaultSequenceListDocument run(ProgressListener progressListener) {
        return transformDocument(progressListener);
    }
}
