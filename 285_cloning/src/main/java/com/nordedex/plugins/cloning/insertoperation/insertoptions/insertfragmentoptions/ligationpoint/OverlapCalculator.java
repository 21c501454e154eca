/*
 * Works out the margin width needed for position numbers centred on the outermost bases. It walks
 * the intervals from the left document's end and from the right document's start, up to max(10,
 * length + 1) bases, and keeps the largest Padding.widthOf value it meets. The result is the
 * larger of the two documents' values, and a null document gives 0.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

class OverlapCalculator {
    static int maxOverlap(SequenceDocument left, SequenceDocument right, int length) {
        return Math.max(leftOverlap(left, length), rightOverlap(right, length));
    }

    private static int leftOverlap(SequenceDocument document, int length) {
        return overlapFromIntervals(IntervalExtractor.extractIntervals(document, false), length);
    }

    private static int overlapFromIntervals(List<SequenceAnnotationInterval> intervals, int length) {
        if (intervals.isEmpty()) {
            return 0;
        }
        int max = 0;
        int i2 = intervals.size() - 1;
        // offset is the number of bases already passed. The walk stops once offset reaches max(10,
        // length + 1) or the intervals run out. With length 4 and intervals of 3 and then 20 bases
        // from the end, offset goes 0, 3, 23, so two intervals are checked.
        for (int offset = 0; i2 >= 0 && offset < Math.max(10, length + 1); ) {
            SequenceAnnotationInterval interval = intervals.get(i2);
            max = Math.max(max, intervalOverlap(interval, offset));
            offset += interval.getLength();
            i2--;
        }
        return max;
    }

    private static int rightOverlap(SequenceDocument document, int length) {
        return overlapFromIntervals(IntervalExtractor.extractIntervals(document, true), length);
    }

    private static int intervalOverlap(SequenceAnnotationInterval current, int offset) {
        // Measures the position offset bases back from the interval's end (but not before its
        // start) and the end position itself, and takes the wider of the two.
        return Math.max(Padding.widthOf(Math.max(current.getTo() - offset + 1, current.getFrom())),
                Padding.widthOf(current.getTo()));
    }
}
