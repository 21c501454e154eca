/*
 * Strategy that sets every interval to one direction, right to left when reversed and left to
 * right otherwise, and leaves ordering to sortIntervals with the same flag and the base sequence
 * length.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class DirectionalIntervalFilter extends ExtractionStrategy {
    private final boolean reversed;

    DirectionalIntervalFilter(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> intervals) {
        // Each interval's own direction is discarded in favour of this one.
        SequenceAnnotationInterval.Direction direction = reversed ?
                SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        return withDirection(intervals, direction);
    }

    @Override
    protected List<SequenceAnnotationInterval> resolve(List<SequenceAnnotationInterval> unfiltered, int baseSequenceLength) {
        return sortIntervals(unfiltered, reversed, baseSequenceLength);
    }
}
