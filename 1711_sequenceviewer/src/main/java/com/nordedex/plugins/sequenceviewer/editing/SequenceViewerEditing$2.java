/*
 * Background task that builds a new sequence list document from the viewer's sequences, passing
 * each one through a SequenceViewerEditing$3 transformer. The transformer removes annotations of
 * one type and can trim immutable sequences. run delegates to deleteAnnotations, which uses
 * sourceDocument to create the new document.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Transformer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

class SequenceViewerEditing$2 implements RunnableWithProgress<DefaultSequenceListDocument> {

    /**
     * Both are read by the transformer: trimImmutable decides whether immutable sequences are
     * trimmed, and annotationType names the annotations to drop.
     */
    final boolean trimImmutable;
    final String annotationType;
    final DefaultSequenceListDocument sourceDocument;

    SequenceViewerEditing$2(SequenceViewerEditing editing, boolean trimImmutable, String annotationType, DefaultSequenceListDocument sourceDocument) {
        this.editing = editing;
        this.trimImmutable = trimImmutable;
        this.annotationType = annotationType;
        this.sourceDocument = sourceDocument;
    }

    public DefaultSequenceListDocument deleteAnnotations(ProgressListener progressOperation) {
        final Transformer transformer = new SequenceViewerEditing$3(this);
        try {
            return sourceDocument.createNewDocumentByTransformingSequences(editing.viewer.getSequences(), transformer, progressOperation);
        } catch (DocumentOperationException e) {
            // Returns null on failure, and ErrorUtilities.a is called only when the progress
            // listener was not canceled.
            if(!progressOperation.isCanceled()) {
                ErrorUtilities.a("Failed to delete annotations", e);
            }
            return null;
        }
    }

    @Override
    public Object run(final ProgressListener progressOperation) {
        return deleteAnnotations(progressOperation);
    }

    final SequenceViewerEditing editing;
}
