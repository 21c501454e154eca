/*
 * Builds a GapIndexMapper as a task that reports progress. run hands its progress listener to
 * createEditingResult, which builds the mapper from the current sequence held by the owner object.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

import jebl.util.ProgressListener;

class AnnotationEditingRunnable implements RunnableWithProgress<SequenceViewerAnnotationEditingPanel.GapIndexMapper> {
    final SequenceViewerAnnotationEditingPanel$10 owner;

    AnnotationEditingRunnable(SequenceViewerAnnotationEditingPanel$10 owner) {
        this.owner = owner;
    }

    public SequenceViewerAnnotationEditingPanel.GapIndexMapper createEditingResult(ProgressListener progressListener) {
        // The sequence is read through owner each time this method runs. It is not captured when
        // the runnable is constructed.
        return new SequenceViewerAnnotationEditingPanel.GapIndexMapper(owner.val$currentSequence.sequence, progressListener);
    }

    @Override
    public SequenceViewerAnnotationEditingPanel.GapIndexMapper run(ProgressListener progressListener) {
        return createEditingResult(progressListener);
    }
}
