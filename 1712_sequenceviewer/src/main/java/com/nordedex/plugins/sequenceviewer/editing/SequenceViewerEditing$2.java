/*
 * Background task that deletes annotations by building a new DefaultSequenceListDocument through
 * createNewDocumentByTransformingSequences, using the manager's alphabet and an
 * AnnotationTypeRemover. run simply delegates to deleteAnnotations. The remover is given this
 * instance, whose package-visible fields hold the flag, message and source document. On failure
 * the result is null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

class SequenceViewerEditing$2 implements RunnableWithProgress<DefaultSequenceListDocument> {

    final boolean flag;
    final String message;
    final DefaultSequenceListDocument document;
    final SequenceViewerEditing editing;

    SequenceViewerEditing$2(SequenceViewerEditing sequenceviewerediting1, boolean flag1, String s, DefaultSequenceListDocument defaultsequencelistdocument)
    {
        editing = sequenceviewerediting1;
        flag = flag1;
        message = s;
        document = defaultsequencelistdocument;
        
    }

    public DefaultSequenceListDocument deleteAnnotations(ProgressListener progressListener) {
        // Built per call, so each run gets its own remover tied to this task.
        AnnotationTypeRemover annotationTypeRemover = new AnnotationTypeRemover(this);
        try {
            return document.createNewDocumentByTransformingSequences(editing.manager.getAlphabet(), annotationTypeRemover, progressListener);
        }
        catch(DocumentOperationException e)
        {
                // The error is reported only if the user has not cancelled; null is returned in
                // both cases, so the caller receives no document after a failure or cancellation.
                if (!progressListener.isCanceled())
                    ErrorUtilities.a("Failed to delete annotations", e);
                return null;
        }
    }

    @Override
    public DefaultSequenceListDocument run(ProgressListener progressListener) {
        return this.deleteAnnotations(progressListener);
    }
}
