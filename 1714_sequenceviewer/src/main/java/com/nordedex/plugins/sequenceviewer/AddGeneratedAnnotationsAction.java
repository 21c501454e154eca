/*
 * Viewer action that gives one sequence's generated annotations, tagged with their generator id,
 * to the annotation manager and then announces that annotations changed.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public class AddGeneratedAnnotationsAction extends ViewerAction {
    private final int sequenceIndex;
    private final List<SequenceAnnotation> annotations;
    private final String generatorId;

    public AddGeneratedAnnotationsAction(int sequenceIndex, List<SequenceAnnotation> annotations, String generatorId) {
        this.sequenceIndex = sequenceIndex;
        this.annotations = annotations;
        this.generatorId = generatorId;
    }

    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.annotationManager.addGeneratedAnnotations(sequenceIndex, annotations, generatorId);
        // The change is announced after the add, so listeners see the new annotations; toString
        // reports their count and the generator id.
        sequenceViewer.annotationManager.annotationsChanged();
    }

    @Override
    public String toString() {
        return "addGeneratedAnnotations " + annotations.size() + " for " + generatorId;
    }
}
