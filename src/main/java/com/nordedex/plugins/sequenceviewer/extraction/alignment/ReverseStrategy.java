/*
 * Interval transform that always reverses: every interval is set to rightToLeft, and the inherited
 * finishIntervals is always called with the reverse flag set.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class ReverseStrategy extends IntervalTransform {

    @Override
    List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
        return setDirection(intervals, SequenceAnnotationInterval.Direction.rightToLeft);
    }

    @Override
    protected List<SequenceAnnotationInterval> applyCircularRule(List<SequenceAnnotationInterval> sourceIntervals, int length) {
        return finishIntervals(sourceIntervals, true, length);
    }
}
