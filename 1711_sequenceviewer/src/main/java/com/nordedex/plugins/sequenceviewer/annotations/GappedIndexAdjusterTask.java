/*
 * Builds a GappedIndexAdjuster over the owning primer panel's current sequence and reports
 * progress to the supplied listener. run delegates to createAdjuster so that a progress runner can
 * execute it and return the result.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

import jebl.util.ProgressListener;

class GappedIndexAdjusterTask implements RunnableWithProgress<SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster> {
    final SequenceViewerPrimerEditingPanel owner;

    GappedIndexAdjusterTask(SequenceViewerPrimerEditingPanel owner) { 
        this.owner = owner;
    }

    public SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster createAdjuster(ProgressListener progressListener) {
        return new SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster(owner.currentSequence.sequence, progressListener);
    }

    public SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster run(ProgressListener progressListener) {
        return createAdjuster(progressListener);
    }
}
