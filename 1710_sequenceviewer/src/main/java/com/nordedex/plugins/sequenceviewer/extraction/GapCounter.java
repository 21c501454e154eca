/*
 * Counts the unbroken run of '-' characters at one end of the half-open range [start, end),
 * scanning forward from start or backward from end - 1 and stopping at the first non-gap. A
 * factory picks one of three counters: a zero-length range, a SequenceCharSequence counter that
 * uses its known leading and trailing gap blocks and scans only the part between them, or a plain
 * character scan.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

public class GapCounter {

    protected final int start;
    protected final int end;
    protected final CharSequence sequence;
    protected final boolean forward;

    /**
     * Requires start >= 0 and end <= length (checked only by assertions); an equal start and end
     * yields a count of 0.
     */
    private static GapCounter create(int start, int end, CharSequence sequence, boolean forward) {
        assert start >= 0;
        assert end <= sequence.length();
        if (start == end) {
            return new EmptyRange(start, end);
        }
        if (sequence instanceof SequenceCharSequence) {
            return SequenceGapRange.create(start, end, sequence, forward);
        } else {
            return new GapCounter(start, end, sequence, forward);
        }
    }

    public static int countGaps(int start, int end, CharSequence sequence, boolean forward) {
        return create(start, end, sequence, forward).gapCount();
    }

    private GapCounter(int start, int end, CharSequence sequence, boolean forward) {
        this.start = start;
        this.end = end;
        this.sequence = sequence;
        this.forward = forward;
    }

    /**
     * For example, "--AC-" over 0..5 gives 2 forward and 1 backward; an all-gap range returns its
     * full length.
     */
    int gapCount() {
        int count = 0;
        if (forward) {
            for (int i = start; i < end; i++) {
                if (sequence.charAt(i) == '-') {
                    count++;
                } else {
                    break;
                }
            }
        } else {
            for (int i = end - 1; i >= start; i--) {
                if (sequence.charAt(i) == '-') {
                    count++;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns end - start without reading any characters: 0 for an empty range, and the whole
     * length when used for a range lying entirely inside a gap block.
     */
    private static class EmptyRange extends GapCounter {
        private EmptyRange(int start, int end) {
            super(start, end, null, true);
        }

        @Override
        int gapCount() {
            return end - start;
        }
    }

    private static class SequenceGapRange extends GapCounter {

        private final int leadingGaps;
        private final int trailingGaps;

        static GapCounter create(int start, int end, CharSequence sequence, boolean forward) {
            SequenceCharSequence seq = (SequenceCharSequence)sequence;
            int leadingGapsLength = seq.getLeadingGapsLength();
            int trailingGapsStartIndex = seq.getTrailingGapsStartIndex();
            // leadingGapsLength > end puts the whole range inside the leading block, and
            // trailingGapsStartIndex <= start puts it inside the trailing block; either way every
            // position is a gap.
            if (leadingGapsLength > end || trailingGapsStartIndex <= start ) { // Empty i.e. no intersection with gapped range
                return new EmptyRange(start, end);
            } else {  // Intersects gapped range
                // Worked example: leading length 3, trailing start 10, range 1..12 gives length
                // 11, leadingCount 2, trailingCount 2, and a scanned middle of 3..10.
                int length = end - start;
                int leadingCount = Math.min(length, Math.max(0, leadingGapsLength - start));
                int trailingCount = Math.min(length - leadingCount, Math.max(0, end - trailingGapsStartIndex));
                int trimmedStart = Math.max(start, leadingGapsLength);
                int trimmedEnd = Math.min(end, trailingGapsStartIndex);
                return new SequenceGapRange(trimmedStart, trimmedEnd, sequence, forward, leadingCount, trailingCount);
            }
        }

        private SequenceGapRange(int start, int end, CharSequence sequence, boolean forward, int leadingGaps, int trailingGaps) {
            super(start, end, sequence, forward);

            this.leadingGaps = leadingGaps;
            this.trailingGaps = trailingGaps;
        }

        /**
         * If the scanned middle is all gaps, the run reaches across both blocks, e.g. 7 + 2 + 2 =
         * 11 above; otherwise only the block on the scan's starting side is added.
         */
        @Override
        int gapCount() {
            int roughCount = super.gapCount();
            if (roughCount == end - start) {
                return roughCount + leadingGaps + trailingGaps;
            } else {
                return roughCount + (forward ? leadingGaps : trailingGaps);
            }
        }
    }
}
