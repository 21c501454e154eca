package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * An annotation on a sequence of the viewer: the annotation with the indices that find it again.
 */
public class AnnotationRecord2 {
    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final int annotationIndex;

    public AnnotationRecord2(SequenceAnnotation annotation, int sequenceIndex, int annotationIndex) {
        this.annotation = annotation;
        this.sequenceIndex = sequenceIndex;
        this.annotationIndex = annotationIndex;
    }

    public SequenceAnnotation getSequenceAnnotation() {
        return annotation;
    }

    /** @return the index of the sequence, -1 for the consensus */
    public int getSequenceIndex() {
        return sequenceIndex;
    }

    /** @return the index of the annotation on its sequence */
    public int getAnnotationIndex() {
        return annotationIndex;
    }

    public String getName() {
        return annotation.getName();
    }

    public String getType() {
        return annotation.getType();
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return annotation.getIntervals();
    }
}
