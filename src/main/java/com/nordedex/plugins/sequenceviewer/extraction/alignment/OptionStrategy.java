/*
 * Interval transform driven by the extraction options. Every interval gets rightToLeft when
 * reverse complement is set to anything but None, otherwise leftToRight. The same flag is passed
 * to the inherited finishIntervals for circular handling.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.List;

class OptionStrategy extends IntervalTransform {

    private final ExtractionOptions options;

    OptionStrategy(ExtractionOptions options) {
        this.options = options;
    }

    @Override
    List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
        return setDirection(intervals, isReverseComplement() ? SequenceAnnotationInterval.Direction.rightToLeft
                : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Any ReverseComplement value other than None counts as reversing.
     */
    private boolean isReverseComplement() {
        return options.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
    }

    @Override
    protected List<SequenceAnnotationInterval> applyCircularRule(List<SequenceAnnotationInterval> sourceIntervals, int length) {
        return finishIntervals(sourceIntervals, isReverseComplement(), length);
    }
}
