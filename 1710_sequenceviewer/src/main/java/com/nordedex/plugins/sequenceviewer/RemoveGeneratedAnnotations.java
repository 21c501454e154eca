/*
 * Viewer action that removes annotations produced by one generator from the sequence at a given
 * index, then notifies listeners. The keepExisting flag and the annotation set are passed to the
 * annotation store unchanged.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Set;

public class RemoveGeneratedAnnotations extends ViewerAction {
    private final String generatorId;
    private final boolean keepExisting;
    private final Set<SequenceAnnotation> annotationSet;
    private final int sequenceIndex;

    public RemoveGeneratedAnnotations(int sequenceIndex, String generatorId, boolean keepExisting, Set<SequenceAnnotation> annotationSet) {
        this.sequenceIndex = sequenceIndex;
        this.generatorId = generatorId;
        this.keepExisting = keepExisting;
        this.annotationSet = annotationSet;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        // The cache is cleared before the removal, in the same order AddGeneratedAnnotations uses,
        // and listeners are notified last at 372.
        state.sequences.clearCache();
        state.annotations.removeGeneratedAnnotations(sequenceIndex, generatorId, keepExisting, annotationSet);
        state.annotations.fireChanged();
    }

    @Override
    public String toString() {
        return "RemoveGeneratedAnnotations " + generatorId;
    }
}
