/*
 * Counts the run of '-' gap characters at the start (forward) or end (backward) of the range from
 * start inclusive to end exclusive in a sequence. create picks the implementation. An empty range
 * gets a counter that returns 0. A SequenceCharSequence gets a counter that uses its precomputed
 * leading and trailing gap extents and scans only the part between them. Any other sequence is
 * scanned character by character.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

/**
 * Helper class to count leading and trailing gaps in a sequence subsequence.  Also handles the special case of
 * when the sequence is a {@link SequenceCharSequence} and leading and trailing gaps are pre-calculated.
 */
public class GapCounter {

    protected final int start;
    protected final int end;
    protected final CharSequence sequence;
    protected final boolean forward;

    private static GapCounter create(int start, int end, CharSequence sequence, boolean forward) {
        assert start >= 0;
        assert end <= sequence.length();
        // An empty range yields EmptyGapCounter, whose count of end minus start is 0.
        if (start == end) {
            return new EmptyGapCounter(start, end);
        }
        if (sequence instanceof SequenceCharSequence) {
            return SequenceGapCounter.create(start, end, sequence, forward);
        }
        return new GapCounter(start, end, sequence, forward);
    }

    public static int countGaps(int start, int end, CharSequence sequence, boolean forward) {
        return create(start, end, sequence, forward).count();
    }

    private GapCounter(int start, int end, CharSequence sequence, boolean forward) {
        this.start = start;
        this.end = end;
        this.sequence = sequence;
        this.forward = forward;
    }

    /**
     * The scan stops at the first non-gap character: for "--AC-" over the range 0 to 5, forward
     * gives 2 and backward gives 1.
     */
    int count() {
        int count = 0;
        if (forward) {
            for (int i = start; i < end && sequence.charAt(i) == '-'; i++) {
                count++;
            }
        }
        else {
            for (int i = end - 1; i >= start && sequence.charAt(i) == '-'; i--) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the whole range as gaps; it serves both empty ranges and ranges lying wholly inside
     * the leading or trailing gaps.
     */
    private static class EmptyGapCounter extends GapCounter {

        private EmptyGapCounter(int start, int end) {
            // Passing a null sequence works because the overridden count never reads it.
            super(start, end, null, true);
        }

        @Override
        int count() {
            return end - start;
        }
    }

    private static class SequenceGapCounter extends GapCounter {

        private final int leadingGaps;
        private final int trailingGaps;

        static GapCounter create(int start, int end, CharSequence sequence, boolean forward) {
            SequenceCharSequence gapSequence = (SequenceCharSequence)sequence;
            int leadingGapsLength = gapSequence.getLeadingGapsLength();
            int trailingGapsStartIndex = gapSequence.getTrailingGapsStartIndex();
            
            // Either the leading gaps reach past end or the trailing gaps begin at or before
            // start, so every position in the range is a gap.
            if (leadingGapsLength > end || trailingGapsStartIndex <= start) {
                return new EmptyGapCounter(start, end);
            }
            else {
                int rangeLength = end - start;
                // Example: leading gaps 5, trailing start 20, range 3 to 25. That gives length 22,
                // 2 leading gaps in range and 5 trailing gaps in range, and leaves the inner part
                // from 5 to 20 to scan.
                int leadingInRange = Math.min(rangeLength, Math.max(0, leadingGapsLength - start));
                int trailingInRange = Math.min(rangeLength - leadingInRange, Math.max(0, end - trailingGapsStartIndex));

                int innerStart = Math.max(start, leadingGapsLength);
                int innerEnd = Math.min(end, trailingGapsStartIndex);

                return new SequenceGapCounter(innerStart, innerEnd, sequence, forward, leadingInRange, trailingInRange);
            }
        }

        private SequenceGapCounter(int start, int end, CharSequence sequence, boolean forward, int leadingGaps, int trailingGaps) {
            super(start, end, sequence, forward);
            this.leadingGaps = leadingGaps;
            this.trailingGaps = trailingGaps;
        }

        @Override
        int count() {
            int innerCount = super.count();

            // If the inner part is all gaps (or empty), the whole range is gaps, so both outer
            // counts are added. Otherwise only the outer count on the scan side joins the run. In
            // the example above, an inner part starting "--A" scanned forward gives 2 + 2 = 4.
            if (innerCount == end - start) {
                return innerCount + leadingGaps + trailingGaps;
            }
            else {
                return innerCount + (forward ? leadingGaps : trailingGaps);
            }
        }
    }
}
