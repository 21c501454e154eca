/*
 * Progress task that builds a SequenceLoadResult for the sequence held by the enclosing
 * SequenceViewerAnnotationEditingPanel$10 object, passing the progress listener through and
 * reading outer.val$currentSequence on each run call.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

import jebl.util.ProgressListener;

class EditingPanelLoadTask implements RunnableWithProgress<SequenceViewerAnnotationEditingPanel.SequenceLoadResult> {
    final SequenceViewerAnnotationEditingPanel$10 outer;

    EditingPanelLoadTask(SequenceViewerAnnotationEditingPanel$10 outerTask) {
        outer = outerTask;
    }

    @Override
    public SequenceViewerAnnotationEditingPanel.SequenceLoadResult run(ProgressListener progressListener) {
        return new SequenceViewerAnnotationEditingPanel.SequenceLoadResult(outer.val$currentSequence.sequence, progressListener);
    }
}
