/*
 * Accumulates weighted per-position base and gap counts from aligned reads and turns them into a
 * consensus sequence. For each read, ProfileOps walks the aligned columns between the leading and
 * trailing gaps and skips the trimmed ends. It maps bases and IUPAC ambiguity codes to weighted
 * A/C/G/T/gap operations, and records forced gaps as zero-weight gap operations. applyOps adds
 * these operations into the builder's count arrays, whose positions wrap at baseOffset when that
 * offset is positive. buildConsensus then picks the highest count at each position, optionally
 * takes characters from a first sequence, blanks low-scoring outliers and releases the counts.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Arrays;

import unnamed.AlignedSequence;

class ConsensusBuilder {
    /**
     * Counts are stored as unsigned 16-bit chars and capped at 0x7FFF by applyOps.
     */
    private char[] countA;
    private char[] countC;
    private char[] countG;
    private char[] countT;
    private char[] countGap;
    /**
     * Indexed directly by the ProfileOps op codes 0 to 4.
     */
    private char[][] counts;


    private boolean[] forcedGap; // whether this position must be considered a gap regardless of its counts

    public int getSequenceLength() {
        return sequenceLength;
    }

    /**
     * The reported length; the count arrays may instead be sized to contigSize.
     */
    private final int sequenceLength;

    /**
     * When non-negative, overrides the gap band width and fixes the base weight at 4.
     */
    static int fixedBandWidth = -1;

    /**
     * Builds the set of operations needed to add a given sequence to the consensus.
     */
    public static class ProfileOps {
        /**
         * Parallel arrays holding one entry per operation; size is the number of entries in use.
         */
        private byte[] types;
        private byte[] weights;
        private int[] positions;
        private int size;
        private static final byte OP_A = 0;
        private static final byte OP_C = 1;
        private static final byte OP_G = 2;
        private static final byte OP_T = 3;
        private static final byte OP_GAP = 4;

        /**
         * Used as the wrap size in appendOp; a value of zero or less means positions are never
         * wrapped.
         */
        private final int baseOffset;

        /**
         * Records weighted base and gap operations for each aligned position of the input sequence,
         * skipping positions within the trimmed ends.
         */
        public ProfileOps(final boolean checkGaps, final int baseOffset, final AlignedSequence input, final int leftbtrim, final int rightbtrim, boolean notMuchError, int originalQuality) throws DocumentOperationException {
            this.baseOffset = baseOffset;

            final int MIN_GAP_MATCH = 4;
            final SequenceCharSequence seq = input.getSequence();

            final int length = seq.getInternalSequenceLength();

            try {
                // Initial capacity is one operation per aligned column; ambiguity codes add two to
                // four operations per column, so appendOp may need to grow the arrays.
                types = new byte[length];
                weights = new byte[length];
                positions = new int[length];
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }


            final int tpe = seq.getTrailingGapsStartIndex();

            // Counts the ungapped bases already passed, so the edge test just below uses the index
            // of the current base before it is incremented.
            int readSequencePos = 0;
            int prevGapLength = 0;
            final int unGappedLength = seq.getUngappedLength();
            for (int i = seq.getLeadingGapsLength(); i < tpe; ++i) {
                char c = seq.charAt(i);

                // Example: with 100 ungapped bases, leftbtrim 2 and rightbtrim 3, bases 0-1 and
                // 97-99 are ignored, along with gaps that fall inside those stretches.
                boolean isEdge = readSequencePos < leftbtrim || readSequencePos >= unGappedLength - rightbtrim;
                if (c != '-')
                    readSequencePos++;
                if (isEdge) {
                    // positions within the trimmed ends are ignored

                } else {

                    // A gap is forced when it belongs to a run of at least MIN_GAP_MATCH gaps,
                    // counting the run so far plus a lookahead; in "A----C" the first gap sees
                    // three more ahead, so the whole run is forced.
                    if (checkGaps) {
                        if (c == '-')
                            prevGapLength++;
                        else
                            prevGapLength = 0;
                        boolean forceGap = prevGapLength >= MIN_GAP_MATCH;

                        if (prevGapLength > 0 && !forceGap) {
                            int gap = prevGapLength;
                            for (int j = i + 1; gap < MIN_GAP_MATCH && j < tpe; j++) {
                                if (seq.charAt(j) == '-') {
                                    gap++;
                                } else {
                                    break;
                                }
                            }
                            if (gap >= MIN_GAP_MATCH)
                                forceGap = true;
                        }
                        if (forceGap) {
                            // Weight 0 marks a forced gap; appendOp skips the floor of 1 that
                            // addOp applies, and applyOps turns this into a forcedGap flag.
                            appendOp(OP_GAP, i, (byte) 0);
                            continue;
                        }
                    }

                    byte weight;
                    // Maps quality 0, 1, 2, 3 and 4 or more to weights 40, 10, 4, 2 and 1; a
                    // negative quality throws.
                    if (originalQuality == 0)
                        weight = 40;
                    else if (originalQuality == 1)
                        weight = 10;
                    else if (originalQuality == 2)
                        weight = 4;
                    else if (originalQuality == 3)
                        weight = 2;
                    else if (originalQuality >= 4)
                        weight = 1;
                    else
                        throw new IllegalStateException();
                    // A non-negative fixedBandWidth overrides the quality-based weight.
                    if (fixedBandWidth >= 0)
                        weight = 4;

                    // Example: weight 40 gives 20 and 10, while weight 1 gives 0 and 0, which
                    // addOp raises to 1.
                    byte halfWeight = (byte) (weight >> 1);
                    byte quadWeight = (byte) (weight >> 2);

                    // The lookup covers ASCII only; other characters fall through to the four-way
                    // branch below.
                    if (c > 0 && c < 128)
                        c = upperCaseTable[c];

                    if (c == 'A') {
                        addOp(OP_A, i, weight);
                    } else if (c == 'C') {
                        addOp(OP_C, i, weight);
                    } else if (c == 'G') {
                        addOp(OP_G, i, weight);
                    } else if (c == 'T' || c == 'U') {
                        // U is counted the same as T.
                        addOp(OP_T, i, weight);
                    } else if (c == '-') {
                        // Example: with notMuchError and no fixed width, gaps within 8 ungapped
                        // bases of either end of the read get weight 1; without notMuchError the
                        // band is 0, so every gap gets the full weight.
                        int bandWidth = notMuchError ? (fixedBandWidth >= 0 ? fixedBandWidth : 8) : 0;
                        boolean isProbablyBeyondTheMainSequence = readSequencePos < bandWidth || readSequencePos >= unGappedLength - bandWidth;
                        byte gapWeight = !isProbablyBeyondTheMainSequence ? weight : 1;
                        addOp(OP_GAP, i, gapWeight);
                    } else if (c == 'R') {
                        // Two-base ambiguity codes split half the weight between each possible
                        // base; three-base codes give half the weight to each of the three.
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_G, i, halfWeight);
                    } else if (c == 'Y') {
                        addOp(OP_C, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'M') {
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_C, i, halfWeight);
                    } else if (c == 'W') {
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'S') {
                        addOp(OP_C, i, halfWeight);
                        addOp(OP_G, i, halfWeight);
                    } else if (c == 'K') {
                        addOp(OP_G, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'B') {
                        addOp(OP_C, i, halfWeight);
                        addOp(OP_G, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'D') {
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_G, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'H') {
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_C, i, halfWeight);
                        addOp(OP_T, i, halfWeight);
                    } else if (c == 'V') {
                        addOp(OP_A, i, halfWeight);
                        addOp(OP_C, i, halfWeight);
                        addOp(OP_G, i, halfWeight);
                    } else {
                        // Any other character is spread as a quarter of the weight over all four
                        // bases.
                        addOp(OP_A, i, quadWeight);
                        addOp(OP_C, i, quadWeight);
                        addOp(OP_G, i, quadWeight);
                        addOp(OP_T, i, quadWeight);
                    }
                }
            }
        }

        /**
         * Like appendOp, but uses a weight of at least 1.
         */
        public void addOp(byte op, int pos, byte weight) throws DocumentOperationException {
            // Keeps small half or quarter weights from vanishing; only appendOp can record the
            // zero weight used for forced gaps.
            if (weight < 1)
                weight = 1;
            appendOp(op, pos, weight);
        }

        public void appendOp(byte op, int i, byte weight) throws DocumentOperationException {
            // The position is wrapped before storing, so applyOps can index the count arrays
            // directly.
            final int pos = ConsensusBuilder.wrapIndex(i, baseOffset);

            // Growth example: a full array of 10 entries becomes 25.
            if (types.length == size) {
                try {
                    types = Arrays.copyOf(types, size * 2 + 5);
                    weights = Arrays.copyOf(weights, size * 2 + 5);
                    positions = Arrays.copyOf(positions, size * 2 + 5);
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            types[size] = op;
            weights[size] = weight;
            positions[size] = pos;
            size++;
        }
    }

    /**
     * Adds the weighted operations recorded in a ProfileOps to the per-base counts.
     *
     * @param ops operations to apply
     */
    public void applyOps(ProfileOps ops) {
        final int numOps = ops.size;
        for (int i = 0; i < numOps; ++i) {
            final int pos = ops.positions[i];
            final byte op = ops.types[i];
            final byte weight = ops.weights[i];
            // A zero weight is only valid for a gap op, since addOp never produces it.
            if (weight == 0) {
                if (op != ProfileOps.OP_GAP)
                    throw new IllegalStateException();
                forcedGap[pos] = true; // this position must be represented as a gap in the consensus because of a forced gap in the reads even if by chance another base has a higher score
            } else {
                final char[] c = counts[op];
                // Adding a byte weight to a char count; the line below caps the result.
                c[pos] += weight;
                if (c[pos] > 0x7FFF || c[pos] < 0) c[pos] = 0x7FFF; // prevent overflow
            }
        }
    }

    /**
     * Precomputed uppercase for ASCII, so ProfileOps avoids calling Character.toUpperCase for each
     * base.
     */
    private static final char[] upperCaseTable = new char[128];
    static {
        for (char c = 0; c < 128; c++)
            upperCaseTable[c] = Character.toUpperCase(c);
    }

    private static int wrapIndex(int position, int contigSize) {
        // Example: position 250 with contigSize 100 becomes 50; a contigSize of zero or less
        // returns the position unchanged.
        while (contigSize > 0 && position >= contigSize)
            position -= contigSize;
        return position;
    }

    public ConsensusBuilder(int sequenceLength, int contigSize, boolean hasGaps) throws DocumentOperationException {
        this.sequenceLength = sequenceLength;
        // A positive contigSize sets the array size; otherwise the sequence length is used.
        int size = contigSize > 0 ? contigSize : sequenceLength;
        try {
            countA = new char[size];
            countC = new char[size];
            countG = new char[size];
            countT = new char[size];
            countGap = new char[size];
            counts = new char[5][];
            counts[0] = countA; // indexed by ProfileOps.OP_A etc..
            counts[1] = countC;
            counts[2] = countG;
            counts[3] = countT;
            counts[4] = countGap;
            // Left null when hasGaps is false, so forced gaps can only be recorded for builders
            // created with hasGaps true.
            forcedGap = hasGaps ? new boolean[size] : null;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Example: 5 becomes 130 when isPeriodOfThree is true, and 65 when it is false.
     */
    public static long scaleByPeriod(long value, boolean isPeriodOfThree) {
        if (isPeriodOfThree)
            value *= 2;
        value *= 13;
        return value;
    }

    public SequenceCharSequence buildConsensus(boolean usePriorCharacter, boolean preferFirstSequence, SequenceCharSequence firstDoc) throws DocumentOperationException {
        final int n = countA.length;

        if (forcedGap != null) {
            for (int i = 0; i < n; ++i) {
                // A forced gap with no gap votes gets a count of 1, so it counts as a contribution
                // and is not replaced by preferFirstSequence; any base with a higher count still
                // wins.
                if (countGap[i] == 0 && forcedGap[i])
                    countGap[i] = 1;
            }
            // The flags are folded into countGap once and then dropped.
            forcedGap = null;
        }

        byte[] consensus;

        char[] score = null;
        try {
            consensus = new byte[n];
            score = usePriorCharacter ? new char[n] : null;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        // Strict comparisons mean ties go to the earlier of A, C, G, T, and a gap must strictly
        // beat every base; a position with all counts at zero stays '-'.
        for (int i = 0; i < n; ++i) {
            char pc = '-';
            char max = 0;
            if (countA[i] > max) {
                pc = 'A';
                max = countA[i];
            }
            if (countC[i] > max) {
                pc = 'C';
                max = countC[i];
            }
            if (countG[i] > max) {
                pc = 'G';
                max = countG[i];
            }
            if (countT[i] > max) {
                pc = 'T';
                max = countT[i];
            }
            if (countGap[i] > max) {
                pc = '-';
                max = countGap[i];
            }

            // Keeps the decision between base and gap, but takes the base letter from firstDoc.
            if (usePriorCharacter && pc != '-')
                pc = firstDoc.charAt(i);

            if (preferFirstSequence && max == 0) // no sequence contributed to this position
                pc = firstDoc.charAt(i);

            consensus[i] = (byte) pc;
            // The winning count is kept per position for the outlier pass below.
            if (score != null)
                score[i] = (char) max;
        }

        if (score != null) { // remove any nucleotides which have low scores in a region near other high scores
            // Compares each position against the highest score in a window of 41 positions centred
            // on it.
            int bandWidth = 20;
            for (int i = 0; i < n; ++i) {
                char maxCount = 0;
                for (int j = i - bandWidth; j < i + bandWidth + 1; ++j) {
                    if (j >= 0 && j < n && score[j] > maxCount) {
                        maxCount = score[j];
                    }
                }
                final int MIN_RATIO_BEFORE_REMOVING_AN_OUTLIER = 10;
                // Example: a window maximum of 200 gives a threshold of 20, so a position scoring
                // 19 becomes a gap; a window maximum below 10 gives a threshold of 0 and removes
                // nothing.
                final int threshold = maxCount / MIN_RATIO_BEFORE_REMOVING_AN_OUTLIER;
                if (score[i] < threshold) {
                    consensus[i] = '-';
                }
            }
        }

        // The counts are released, so buildConsensus can only be called once per builder.
        countA = null;
        countC = null;
        countG = null;
        countT = null;
        countGap = null;
        counts = null;

        return SequenceCharSequence.valueOf(new ByteBackedCharSequence(consensus));
    }

    void addSequence(String s) throws DocumentOperationException {
        AlignedSequence d = new AlignedSequence(SequenceCharSequence.valueOf(s));
        // Applies the plain string with no gap forcing, no wrapping, no trimming and quality 0,
        // giving each base a weight of 40.
        applyOps(new ProfileOps(false, -1, d, 0, 0, false, 0));
    }
}
