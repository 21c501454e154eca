/*
 * Maps a count of bases, measured from a document's start or end, to a position within the
 * intervals from IntervalExtractor. It returns an interval running from the first interval's start
 * to that position. findRightInterval walks the reversed list, which reads from the end, and
 * reverses the answer back.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

class LigationIntervalFinder {
    static SequenceAnnotationInterval findLeftInterval(SequenceDocument document, int offset) {
        return findInterval(IntervalExtractor.extractIntervals(document, false), offset);
    }

    static SequenceAnnotationInterval findRightInterval(SequenceDocument document, int offset) {
        return findInterval(IntervalExtractor.extractIntervals(document, true), offset).reverse();
    }

    /**
     * Skips whole intervals while the remaining count is larger than them, then steps offset -
     * position - 1 bases into the interval that holds the target, forward or backward by its
     * direction. With intervals 1-10 and 101-120 and offset 15, the first interval is skipped
     * (position 10) and the result ends at 101 + 4 = 105, giving 1..105. An offset beyond the
     * total length throws IllegalArgumentException.
     */
    private static SequenceAnnotationInterval findInterval(List<SequenceAnnotationInterval> intervals, int offset) {
        int leftmost = intervals.get(0).getFrom();
        int position = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getLength() < offset - position) {
                position += interval.getLength();
                continue;
            }
            int start = interval.getFrom();
            int maxUp2base2 = interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? 1 : -1;
            return new SequenceAnnotationInterval(leftmost, start + (offset - position - 1) * maxUp2base2);
        }
        throw new IllegalArgumentException("Premature end of sequence");
    }
}
