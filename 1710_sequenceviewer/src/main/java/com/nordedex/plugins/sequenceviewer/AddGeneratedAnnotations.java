/*
 * Viewer action that adds one generator's annotation list to the sequence at a given index, then
 * fires the annotation-changed event so views update.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public class AddGeneratedAnnotations extends ViewerAction {

    private final int sequenceIndex;
    private final List<SequenceAnnotation> annotations;
    private final String generatorId;

    public AddGeneratedAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, String generatorId) {
        this.sequenceIndex = sequenceIndex;
        this.annotations = annotations;
        this.generatorId = generatorId;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        // The sequence cache is cleared before the annotations are added and before listeners are
        // notified at 24.
        state.sequences.clearCache();
        state.annotations.addGeneratedAnnotations(sequenceIndex, annotations, generatorId);
        state.annotations.fireChanged();
    }

    @Override
    public String toString() {
        // Example output: "addGeneratedAnnotations 3 for X" for three annotations from generator
        // X.
        return "addGeneratedAnnotations " + annotations.size() + " for " + generatorId;
    }
}
