/*
 * Sets interval direction and order from the dialog's reverse-complement option. Any setting other
 * than None makes intervals run right to left and sorts them in reverse; otherwise they run left
 * to right in forward order.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.List;

class OptionsExtraction extends ExtractionStrategy {

    private final ExtractionOptions options;

    OptionsExtraction(ExtractionOptions options) {
        this.options = options;
    }

    @Override
    List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> intervals) {
        return withDirection(intervals, isReverseComplement() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    private boolean isReverseComplement() {
        return options.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
    }

    @Override
    protected List<SequenceAnnotationInterval> resolve(List<SequenceAnnotationInterval> intervals, int length) {
        // The option is read again on each call, so process and resolve both use its value at the
        // time of the call.
        return sortIntervals(intervals, isReverseComplement(), length);
    }
}
