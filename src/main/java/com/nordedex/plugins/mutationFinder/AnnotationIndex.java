package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * Finds which of a set of annotations covers a position of a sequence.
 */
class AnnotationIndex {
    private final List<SequenceAnnotation> annotations;
    private final SequenceAnnotation[] byPosition;

    /**
     * @param length   the sequence length; positions are looked up in an array when it is above 0
     * @param circular whether intervals past the end continue from the start
     */
    AnnotationIndex(List<SequenceAnnotation> annotations, int length, boolean circular) {
        this.annotations = annotations;
        if (length <= 0) {
            byPosition = null;
            return;
        }
        byPosition = new SequenceAnnotation[length];
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                for (int i = interval.getMinimumIndex(); i <= interval.getMaximumIndex(); i++) {
                    int position = i - 1;
                    if (circular) {
                        position = ((position % length) + length) % length;
                    } else if (position < 0 || position >= length) {
                        continue;
                    }
                    if (byPosition[position] == null) {
                        byPosition[position] = annotation;
                    }
                }
            }
        }
    }

    /**
     * @param position a 0-based position
     * @return the first annotation covering the position, or null if none does
     */
    SequenceAnnotation annotationAt(int position) {
        if (byPosition != null) {
            return position >= 0 && position < byPosition.length ? byPosition[position] : null;
        }
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.contains(position + 1)) {
                    return annotation;
                }
            }
        }
        return null;
    }
}
