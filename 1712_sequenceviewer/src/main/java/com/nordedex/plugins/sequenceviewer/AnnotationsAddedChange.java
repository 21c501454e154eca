/*
 * A viewer change that carries generated annotations for one sequence index and one generator id.
 * Applying it adds them to the manager's annotations and then refreshes the display.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public class AnnotationsAddedChange extends ViewerChange {
    private final int sequenceIndex;
    private final List<SequenceAnnotation> annotations;
    private final String generatorId;

    public AnnotationsAddedChange(int sequenceIndex, List<SequenceAnnotation> annotations, String generatorId) {
        this.sequenceIndex = sequenceIndex;
        this.annotations = annotations;
        this.generatorId = generatorId;
    }

    public void apply(SequenceViewerManager context) {
        context.annotations.addGeneratedAnnotations(sequenceIndex, annotations, generatorId);
        // The refresh runs only after the add, so it sees the new annotations.
        context.annotations.refresh();
    }

    public String toString() {
        return "addGeneratedAnnotations " + annotations.size() + " for " + generatorId;
    }
}
