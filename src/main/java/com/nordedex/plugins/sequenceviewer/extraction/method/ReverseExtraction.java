/*
 * Marks every interval right to left and sorts intervals in reverse order whatever the extraction
 * options say, holding no state of its own.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * Strategy that always extracts regions right to left.
 */
class ReverseExtraction extends ExtractionStrategy {

    @Override
    List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> intervals) {
        return withDirection(intervals, SequenceAnnotationInterval.Direction.rightToLeft);
    }

    @Override
    protected List<SequenceAnnotationInterval> resolve(List<SequenceAnnotationInterval> intervals, int length) {
        return sortIntervals(intervals, true, length);
    }

}
