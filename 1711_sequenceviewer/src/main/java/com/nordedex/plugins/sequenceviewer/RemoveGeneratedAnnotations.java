/*
 * Synchronized-view action that removes one generator's annotations for one sequence from the
 * target context's annotation model, then notifies listeners; removeAll and the annotation set
 * pass through to the model unchanged.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Set;

public class RemoveGeneratedAnnotations extends SynchronizedViewAction {
    private final int index;
    private final String generatorId;
    private final boolean removeAll;
    private final Set<SequenceAnnotation> annotations;

    public RemoveGeneratedAnnotations(int index, String id, boolean removeAllType, Set<SequenceAnnotation> annotations) {
        this.index = index;
        this.generatorId = id;
        this.removeAll = removeAllType;
        this.annotations = annotations;
    }

    public void apply(SequenceViewerContext context) {
        // Invalidated before removal, so the cache holds no annotations that the model is about to
        // drop.
        context.annotationCache.invalidate();
        context.annotationModel.removeGeneratedAnnotations(index, generatorId, removeAll, annotations);
        context.annotationModel.fireAnnotationsChanged();
    }

    public String toString() {
        return "RemoveGeneratedAnnotations " + generatorId;
    }
}
