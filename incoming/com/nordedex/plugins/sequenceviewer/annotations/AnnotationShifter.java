/*
 * Maps an annotation to one moved by a fixed number of residues: map builds an interval-free copy
 * of the wrapped annotation, adds each original interval shifted by the same offset in order, and
 * returns the copy rewrapped by the given wrapper.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * Moves annotations along their sequence by a fixed number of residues.
 */
public class AnnotationShifter implements AnnotationMapper {
    private final int offset;

    public AnnotationShifter(int offset) {
        this.offset = offset;
    }

    @Override
    public SequenceAnnotationWrapper map(SequenceAnnotationWrapper annotation) {
        SequenceAnnotation original = annotation.getSequenceAnnotation();
        // Starting from a copy with no intervals means the shifted intervals replace the originals
        // instead of being added beside them.
        SequenceAnnotation shifted = original.copyWithoutIntervals();
        for (SequenceAnnotationInterval interval : original.getIntervals()) {
            shifted.addInterval(interval.offsetBy(offset));
        }
        return annotation.rewrap(shifted);
    }
}
