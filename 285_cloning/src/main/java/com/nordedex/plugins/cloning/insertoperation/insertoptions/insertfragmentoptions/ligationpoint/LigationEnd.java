/*
 * Holds the layout of one side's position-number row: the leading and trailing space counts, the
 * interval whose two ends are printed, and the column count between them. The left document uses
 * the interval found by counting leftSpan bases back from its end, and pads after by twice
 * rightLength. The right document counts rightSpan bases from its start and pads before by twice
 * leftLength.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class LigationEnd {
    final int startOffset;
    final int endOffset;
    final int length;
    final SequenceAnnotationInterval interval;

    private LigationEnd(int startOffset, int endOffset, SequenceAnnotationInterval interval, int length) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.interval = interval;
        this.length = length;
    }

    static LigationEnd fromLeft(SequenceDocument left, LigationSpec spec) {
        SequenceAnnotationInterval interval = LigationIntervalFinder.findRightInterval(left, spec.leftSpan());
        return new LigationEnd(
                0,
                spec.rightLength * 2,
                interval,
                toOffset(spec.leftSpan()));
    }

    /**
     * i characters printed with one space between them span 2i-1 columns, so 2i-3 counts the
     * columns strictly between the first and the last; for i = 5 that is 7.
     */
    private static int toOffset(int i) {
        return i * 2 - 3;
    }

    static LigationEnd fromRight(SequenceDocument right, LigationSpec spec) {
        SequenceAnnotationInterval interval = LigationIntervalFinder.findLeftInterval(right, spec.rightSpan());
        return new LigationEnd(
                spec.leftLength * 2,
                0,
                interval,
                toOffset(spec.rightSpan()));
    }
}
