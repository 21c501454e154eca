package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Arrays;

/**
 * The type and intervals of an annotation: two annotations with equal keys cover the same region with the
 * same type, and are merged into one transferred annotation.
 */
class AnnotationKey {
    private final String type;
    private final SequenceAnnotationInterval[] intervals;

    AnnotationKey(SequenceAnnotation annotation) {
        type = annotation.getType();
        intervals = annotation.getIntervals().toArray(new SequenceAnnotationInterval[0]);
    }

    public String getType() {
        return type;
    }

    public SequenceAnnotationInterval[] getIntervals() {
        return intervals.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationKey)) return false;
        AnnotationKey that = (AnnotationKey) o;
        return type.equals(that.type) && Arrays.equals(intervals, that.intervals);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Arrays.hashCode(intervals);
    }
}
