package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.util.List;

/**
 * Helpers for the intervals of annotations being extracted.
 */
public final class IntervalUtils {
    private IntervalUtils() {
    }

    /**
     * Where a description of an extraction is shown.
     */
    public enum DescriptionKind {
        /** In the extraction dialog. */
        DIALOG,
        /** In the chooser of a batch of extractions. */
        BATCH_CHOOSER
    }

    /** @return whether every interval points right to left (and there is at least one) */
    public static boolean isReverse(List<SequenceAnnotationInterval> intervals) {
        if (intervals.isEmpty()) {
            return false;
        }
        for (SequenceAnnotationInterval interval : intervals) {
            if (!interval.getDirection().isDirectedLeft()) {
                return false;
            }
        }
        return true;
    }

    /** @return the part of the sequence from the annotation's first to its last position */
    public static SequenceDocument getSubsequence(SequenceDocument sequence, SequenceAnnotation annotation) {
        return SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(minimum(annotation), maximum(annotation)));
    }

    /**
     * @param subsequence the part of the sequence made by {@link #getSubsequence}
     * @return the annotation moved onto the subsequence
     */
    public static SequenceAnnotation getAnnotationOnSequence(SequenceDocument subsequence, SequenceAnnotation annotation) {
        int shift = 1 - minimum(annotation);
        SequenceAnnotation moved = annotation.copyWithoutIntervals();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            moved.addInterval(interval.offsetBy(shift));
        }
        return moved;
    }

    private static int minimum(SequenceAnnotation annotation) {
        int min = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            min = Math.min(min, interval.getMinimumIndex());
        }
        return min;
    }

    private static int maximum(SequenceAnnotation annotation) {
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            max = Math.max(max, interval.getMaximumIndex());
        }
        return max;
    }
}
