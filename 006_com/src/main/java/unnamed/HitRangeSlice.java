/*
 * Holds a hit range as an annotation interval, optionally with the slice of a group's shared
 * sequence around it and the interval rebased onto that slice.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.ncbi.SequenceRange;

class HitRangeSlice {
    final SequenceAnnotationInterval interval;
    final int offset;
    final SequenceCharSequence subsequence;

    /**
     * Without a slice, offset -1 and a null subsequence mean the interval keeps the hit's own
     * coordinates.
     */
    HitRangeSlice(SequenceRange hitRange) {
        this.interval = new SequenceAnnotationInterval(hitRange.getStart(), hitRange.getEnd());
        this.offset = -1;
        this.subsequence = null;
    }

    /**
     * The source is taken to begin at the group's union start. For union 100–500, hit 200–300 and
     * padding 10: start is 189, offset is 189 - 99 = 90, end is min(length, 219), the slice is
     * [90, 219) and the interval becomes 11–111.
     */
    HitRangeSlice(SequenceRange hitRange, int padding, SequenceCharSequence source, BlastHitGroup hitGroup) {
        assert hitGroup != null;

        SequenceRange unionRange = hitGroup.getUnionRange();
        SequenceAnnotationInterval unionInterval = new SequenceAnnotationInterval(unionRange.getStart(), unionRange.getEnd());
        int start = Math.max(0, Math.min(hitRange.getStart(), hitRange.getEnd()) - padding - 1 /*convert to 0-based*/);
        offset = start - (unionInterval.getMinimumIndex() - 1);

        assert offset >= 0;
        int end = Math.min(source.length(), hitRange.getEnd() + padding - 1 /*convert to 0-based*/ - offset);

        subsequence = source.subSequence(offset, end);
        interval = shiftInterval(hitRange, start);
    }

    /** return a new SequenceAnnotationInterval that has been shifted by the given amount */
    private static SequenceAnnotationInterval shiftInterval(SequenceRange range, int shift) {
        int min = range.getStart() - shift;
        int max = range.getEnd() - shift;
        return new SequenceAnnotationInterval(min, max);
    }
}
