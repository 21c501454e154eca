/*
 * Counts, for each base of a sequence, how many annotations cover it, widening every interval by
 * padding bases on both sides. The IntervalCounter is created on the first added annotation, so
 * isCovered returns false when nothing has been added. On circular sequences, a widened interval
 * that runs past either end is wrapped around to the other end.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.IntervalCounter;

import java.util.List;

/**
 * Models an array that keeps track of which parts of a sequence already have annotations on them
 */
public class AnnotationCoverage {

    private int length;
    private boolean circular;
    private int padding;
    private IntervalCounter coverage;

    public AnnotationCoverage(List<SequenceAnnotation> existingAnnotations, int length, boolean circular, int padding) {
        this.length = length;
        this.circular = circular;
        this.padding = padding;

        for (SequenceAnnotation annotation : existingAnnotations) {
            addAnnotation(annotation);
        }
    }

    public void addAnnotation(SequenceAnnotation annotation) {
        if(coverage == null) {
            coverage = new IntervalCounter(length, 10000);
        }
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        for(SequenceAnnotationInterval interval : intervals) {
            // Converts a 1-based inclusive interval into a 0-based start and an exclusive end;
            // with padding 2, interval 5..10 becomes 2 to 12.
            int start = interval.getMinimumIndex()-1-padding;
            int end = interval.getMaximumIndex()+padding;
            if(end == start || end <= 0 || start >= length) {
                continue;
            }
            // On circular sequences a negative start is shifted by whole lengths so that it lies
            // inside the sequence.
            while(circular && start < 0) {
                start += length;
                end += length;
            }
            if(start < 0) {
                start = 0;
            }
            if(circular && end >= length) {
                // the part wrapping past the end continues from the start of the sequence
                coverage.addToRange(start, length, 1);
                start = 0;
                end -= length;
                if(start < 0) {
                    start = 0;
                }
            }
            // On a linear sequence the end is clipped to the sequence length.
            if(end > length) {
                end = length;
            }
            // end is exclusive here, so end - 1 passes the last covered base.
            coverage.addToRange(start, end-1, 1);
        }
    }

    public boolean isCovered(int base) {
        return coverage != null && coverage.getCount(base) > 0;
    }
}
