/*
 * Synchronized-view action that adds a list of generated annotations for one sequence and one
 * generator to the target context's annotation model, then notifies annotation listeners.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public class AddGeneratedAnnotations extends SynchronizedViewAction {
    private final int index;
    private final List<SequenceAnnotation> annotations;
    private final String generatorId;

    public AddGeneratedAnnotations(int index, List<SequenceAnnotation> generated, String id) {
        this.index = index;
        annotations = generated;
        this.generatorId = id;
    }

    public void apply(SequenceViewerContext context) {
        // Invalidated before the model changes, so nothing reads cached annotations that predate
        // the addition.
        context.annotationCache.invalidate();
        context.annotationModel.addGeneratedAnnotations(index, annotations, generatorId);
        context.annotationModel.fireAnnotationsChanged();
    }

    public String toString() {
        return "addGeneratedAnnotations " + annotations.size() + " for " + generatorId;
    }
}
