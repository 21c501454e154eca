/*
 * Interval transform that sets every interval to rightToLeft when reverse is true and to
 * leftToRight otherwise, and hands circular handling to finishIntervals with the same flag and the
 * sequence length.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class StrandMapper extends IntervalTransform {

    private final boolean reverse;

    StrandMapper(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
        return setDirection(intervals, reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    protected List<SequenceAnnotationInterval> applyCircularRule(List<SequenceAnnotationInterval> stitched, int length) {
        return finishIntervals(stitched, reverse, length);
    }
}
