package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Methods for constructing {@link SequenceCharSequence} objects.
 *
 * @see SequenceCharSequence
 */
public class SequenceBuilder {

    /**
     * Creates a compact version of the supplied {@link CharSequence}, if possible.
     * <p>
     * If the supplied sequence has been compacted it is returned unchanged.
     * <p>
     * If the supplied sequence cannot be compacted an {@link SequenceCharSequence} view of it is returned.
     *
     * @param sequence the {@link CharSequence} to compact.
     */
    public static SequenceCharSequence createCompactCharSequence(final CharSequence sequence) {
        return createCompactCharSequence(sequence, false);
    }

    /**
     * Creates a compact version of the supplied {@link CharSequence}, optionally removing gap characters, if possible.
     * <p>
     * If the supplied sequence has been compacted it is returned unchanged.
     * <p>
     * If the supplied sequence cannot be compacted an {@link SequenceCharSequence} view of it is returned.
     *
     * @param sequence      the {@link CharSequence} to compact.
     * @param stripInternal {@code true} to remove all internal gap characters, or {@code false} to leave them in place.
     */
    public static SequenceCharSequence createCompactCharSequence(final CharSequence sequence, final boolean stripInternal) {
        if (stripInternal) {
            if (sequence instanceof Compact2BitDnaCharSequence) {
                // A 2-bit sequence with end gaps is rebuilt from its packed bases alone, which
                // drops the end gaps. Without end gaps it is returned as is. The subclass check
                // must come first.
                if (sequence instanceof Compact2BitDnaCharSequenceWithEndGaps) {
                    final Compact2BitDnaCharSequenceWithEndGaps compactSequenceWithEndGaps = ((Compact2BitDnaCharSequenceWithEndGaps)sequence);
                    return new Compact2BitDnaCharSequence(compactSequenceWithEndGaps.packed);
                } else {
                    return (Compact2BitDnaCharSequence)sequence;
                }
            } else if (sequence instanceof Compact2BitRnaCharSequence) {
                if (sequence instanceof Compact2BitRnaCharSequenceWithEndGaps) {
                    final Compact2BitRnaCharSequenceWithEndGaps compactSequenceWithEndGaps = ((Compact2BitRnaCharSequenceWithEndGaps)sequence);
                    return new Compact2BitDnaCharSequence(compactSequenceWithEndGaps.packed);
                } else {
                    return (Compact2BitRnaCharSequence)sequence;
                }
            } else {
                // GaplessSequence only allows in-order charAt, and rethrowOutOfMemory is true
                // here. An OutOfMemoryError therefore propagates rather than returning a fallback
                // that wraps this sequential-only view.
                return compactSequence(new GaplessSequence(sequence), 0, 0, true);
            }
        } else if (sequence instanceof CompactCharSequence) {
            return (CompactCharSequence)sequence;
        } else {
        // strip any leading or trailing end gaps, but leave internal gaps alone (as much as is possible)
        final int numberOfLeadingGaps = SequenceUtilities.getLeadingGapsLength(sequence);
        final int numberOfTrailingGaps = SequenceUtilities.getTrailingGapsLength(sequence);
        final boolean hasEndGaps = (numberOfLeadingGaps > 0 || numberOfTrailingGaps > 0);
        // For example, "--AC-GT-" has 2 leading and 1 trailing gaps and becomes subSequence(2, 7)
        // = "AC-GT". The internal gap is kept and the end gaps are passed on as counts.
        return compactSequence(hasEndGaps ? sequence.subSequence(numberOfLeadingGaps, sequence.length() - numberOfTrailingGaps) : sequence, numberOfLeadingGaps, numberOfTrailingGaps, false);
        }
    }

    /**
     * Implements a view of the supplied sequence with the gap characters removed.
     * <p>
     * The gaps are stripped without copying or prior knowledge of their location.
     *
     */
    private static class GaplessSequence implements CharSequence {

        private CharSequence sequence;
        private final int ungappedLength;
        private int sourceIndex = 0;
        private int outputIndex = 0;
        private int leadingGaps;

        private GaplessSequence(final CharSequence sequence) {
            this.sequence = sequence;
            this.leadingGaps = SequenceUtilities.getLeadingGapsLength(sequence);
            this.outputIndex = 0;
            // Reading starts past the leading gaps, and the wrap-around reuses this offset.
            this.sourceIndex = leadingGaps;

            // Count the gaps up front so that length() reports the ungapped length exactly.
            this.ungappedLength = sequence.length() - CharSequenceUtilities.count('-', sequence);
        }

        public int length() {
            return ungappedLength;
        }

        public char charAt(final int index) {
            // Any index other than the next one throws. Index 0 is accepted again only after a
            // complete pass.
            if (index != outputIndex) {
                throw new IllegalStateException("We can only iterate over chars in this sequence in order. Requested index " + index + " but up to " + outputIndex);
            }
            // This loop cannot run off the end, because ungappedLength non-gap characters remain
            // ahead of every permitted index.
            while (sequence.charAt(sourceIndex) == '-') {
                ++sourceIndex;
            }
            final char c = sequence.charAt(sourceIndex++);
            ++outputIndex;

            // After the last ungapped character, the counters reset to the start. This lets a
            // second full pass (one scan in compactSequence, another in the compacting
            // constructor) begin again at index 0.
            if (outputIndex == ungappedLength) {
                // wrap around so the sequence can be iterated again from the start
                outputIndex = 0;
                sourceIndex = leadingGaps;
            }

            return c;
        }

        public CharSequence subSequence(final int start, final int end) {
            // Only sequential access through charAt is supported.
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Creates a compact version of the supplied {@link CharSequence} with the given end gaps.
     *
     * @param bases                the {@link CharSequence} to compact.
     * @param rethrowOutOfMemory   {@code true} if {@link OutOfMemoryError OutOfMemoryErrors} should be rethrown, or {@code false}
     *                             if they should be ignored and a non-compacted version returned.
     */
    static SequenceCharSequence compactSequence(final CharSequence bases, final int leadingGaps, final int trailingGaps,
                                                final boolean rethrowOutOfMemory) {
        // An already compact input is returned unchanged. The leadingGaps and trailingGaps
        // arguments are ignored in that case.
        if (bases instanceof CompactCharSequence) {
            return (CompactCharSequence)bases;
        }

        final int length = bases.length();

        boolean isDna = true;
        boolean isRNA = true;
        boolean canCompact3bit = true;
        boolean canCompact4bit = true;
        boolean canCompact5bit = true;
        final boolean hasEndGaps = leadingGaps > 0 || trailingGaps > 0;
        for (int i = 0; i < length; ++i) {
            final char c = bases.charAt(i);
            // Every lookup table below is indexed by the char. Any character outside 0–127
            // abandons compaction, and the bases are kept as given, wrapped with the end gap
            // counts.
            if (c < 0 || c >= 128) {
                return SequenceCharSequence.withTerminalGaps(leadingGaps, bases, trailingGaps);
            }
            // Each flag clears at the first character its encoding cannot represent, and is not
            // rechecked after that.
            if (isDna && Compact2BitDnaCharSequence.reverseChars[c] < 0) {
                isDna = false;
            }
            if (isRNA && Compact2BitRnaCharSequence.reverseChars[c] < 0) {
                isRNA = false;
            }
            if (canCompact3bit && Compact3BitCharSequence.reverseChars[c] < 0) {
                canCompact3bit = false;
            }
            if (canCompact4bit && Compact4BitCharSequence.reverseChars[c] < 0) {
                canCompact4bit = false;
            }
            if (canCompact5bit && Compact5BitCharSequence.charToStateIndex[c] < 0) {
                canCompact5bit = false;
            }
        }
        try {
            // Encodings are tried from the smallest to the largest: 2-bit DNA, 2-bit RNA, 3, 4 and
            // 5 bits, then a byte-backed copy.
            if (isDna) {
                return hasEndGaps ? new Compact2BitDnaCharSequenceWithEndGaps(bases, leadingGaps, trailingGaps)
                        : new Compact2BitDnaCharSequence(bases);
            } else if (isRNA) {
                return hasEndGaps ? new Compact2BitRnaCharSequenceWithEndGaps(bases, leadingGaps, trailingGaps)
                        : new Compact2BitRnaCharSequence(bases);
            } else if (canCompact3bit) {
                return hasEndGaps ? new Compact3BitCharSequenceWithEndGaps(bases, leadingGaps, trailingGaps)
                        : new Compact3BitCharSequence(bases);
            } else if (canCompact4bit) {
                return hasEndGaps ? new Compact4BitCharSequenceWithEndGaps(bases, leadingGaps, trailingGaps)
                        : new Compact4BitCharSequence(bases);
            } else if (canCompact5bit) {
                return hasEndGaps ? new Compact5BitCharSequenceWithEndGaps(bases, leadingGaps, trailingGaps)
                        : new Compact5BitCharSequence(bases);
            } else {
                return SequenceCharSequence.withTerminalGaps(leadingGaps, new ByteBackedCharSequence(bases), trailingGaps);
            }
        } catch (final OutOfMemoryError e) {
            // Offer an opportunity to give up as early as possible.
            if (rethrowOutOfMemory) {
                throw e;
            }

            System.err.println("Not enough memory to compact memory usage of " + bases.length());
            return SequenceCharSequence.withTerminalGaps(leadingGaps, bases, trailingGaps);
        }
    }
}
