/*
 * Builds a corrected consensus and a list of variable columns for one lead read from its pairwise
 * hit alignments. Each call to addAlignment adds votes to per-column pile-ups (what the hit shows
 * at each lead column) and to insertion pile-ups (what the hit adds after each column). Each vote
 * carries a belief taken from the hit score and a cost from nearby mismatches. recordBases
 * separately tallies the hit bases that hang past the lead's two ends. PileUp.consensus picks a
 * winner per column by widening a belief window and applying agreement thresholds that depend on
 * coverage; toConsensusString joins these winners into a new sequence, while hasVariation and
 * isChimeric feed getVariantIndices and the break finders. All hits must be fed in before any
 * result is read, and several of the lists and the coverage array exist only under DebugFlags.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.h;
import com.nordedex.utilities.i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Deduce the most likely consensus for a lead, given the arrangement of hits.
 * As you check each hit alignment to the seed genome, check the strength of each aligned alternative, then build a final result.
 */
public class ConsensusBuilder {
    /**
     * Number of bases in the lead; it bounds getVariantIndices, getCoveredPositions and
     * toConsensusString.
     */
    private int length;
    /**
     * Equals matchScore + gapScore. It is added to the belief of a column vote whose base differs
     * from the lead and is not a gap, and it is passed as maxWindow to PileUp.consensus.
     */
    private int offset;

    /**
     * minOverlap and maxOverlap; their sum is the belief bonus for insertion votes and for
     * disagreements where the hit side is a gap.
     */
    private int leftMargin;
    private int rightMargin;
    /**
     * These two lists are created only when DebugFlags.checksEnabled and otherwise stay null;
     * recordBases fills them with hit bases lying past the lead's left and right ends.
     */
    private PileUpList leftGaps = DebugFlags.checksEnabled ? new PileUpList() : null;
    private PileUpList rightGaps = DebugFlags.checksEnabled ? new PileUpList() : null;
    /**
     * One pile-up per lead position, created in every mode; each vote holds what a hit shows at
     * that lead position.
     */
    private PileUpList columns = new PileUpList();
    /**
     * Created under the same flags as currentGap in addAlignment, so insertion votes are recorded
     * exactly when this list exists; entry i votes on the text following lead column i, with ""
     * meaning no insertion.
     */
    private PileUpList insertions = DebugFlags.tracingEnabled || DebugFlags.checksEnabled ? new PileUpList() : null;
    /**
     * Checks only: for each lead position, the number of hits that match there and at both
     * neighbours.
     */
    private int[] coverage;
    /**
     * The lead bytes as passed in; the array reference is kept, so later changes by the caller are
     * seen here.
     */
    private byte[] bases;
    private AssemblyContext state;
    private int index;

    /**
     * Both scores must be non-negative or IllegalArgumentException is thrown; for example match 1
     * and gap 2 give offset 3.
     */
    public ConsensusBuilder(byte[] value, int gapScore, int matchScore, int minOverlap, int maxOverlap, AssemblyContext state, int index) {
        this.bases = value;
        this.state = state;
        this.index = index;
        coverage = DebugFlags.checksEnabled ? new int[value.length] : null;
        length = value.length;
        if (matchScore < 0 || gapScore < 0)
            throw new IllegalArgumentException();
        offset = matchScore + gapScore;
        this.leftMargin = minOverlap;
        this.rightMargin= maxOverlap;
    }

    private static final int ASCII_SIZE = 128;

    /**
     * Maps ASCII to 1..5 (A, C, G, T or U, gap) in either case, matching the BASE_CHARS indices;
     * every other character, such as N, maps to -1.
     */
    private static int[] BASE_CODES = new int[ASCII_SIZE];

    static {
        Arrays.fill(BASE_CODES, -1);
        BASE_CODES['a'] = 1;
        BASE_CODES['A'] = 1;
        BASE_CODES['c'] = 2;
        BASE_CODES['C'] = 2;
        BASE_CODES['g'] = 3;
        BASE_CODES['G'] = 3;
        BASE_CODES['t'] = 4;
        BASE_CODES['T'] = 4;
        BASE_CODES['u'] = 4;
        BASE_CODES['U'] = 4;
        // the index of '-' in BASE_CHARS, i.e. GAP_CODE
        BASE_CODES['-'] = 5;
    }

    /**
     * Index 0 is a filler so that codes 1..5 index their symbol directly.
     */
    private final static char[] BASE_CHARS = new char[] { '\0', 'A', 'C', 'G', 'T', '-' };

    /**
     * Indexed by code: 0 is "", 1..5 are the single symbols, 6..21 the sixteen ACGT pairs and
     * 22..85 the sixty-four triples, 86 entries in all.
     */
    private static final String[] CONSENSUS_NAMES;

    static {
        List<String> sequences = new ArrayList<String>();
        // A capacity of three fits the longest string built; each append is matched by a
        // removeLast, so the shared prefix is reused.
        GapBuffer current = new GapBuffer(3);
        sequences.add("");
        for (int i = 1; i <= 5; i++) {
            current.append(BASE_CHARS[i]);
            sequences.add(current.toString());
            current.removeLast();
        }

        // Pairs are generated with i outer and n inner, so "AA" is 6, "AC" 7 and "CA" 10;
        // stringCode's 6 + 4*i0 + i1 depends on this order.
        for (int i = 1; i < 5; i++) {
            current.append(BASE_CHARS[i]);
            for (int n = 1; n < 5; n++) {
                current.append(BASE_CHARS[n]);
                sequences.add(current.toString());
                current.removeLast();
            }
            current.removeLast();
        }

        for (int i = 1; i < 5; i++) {
            current.append(BASE_CHARS[i]);
            for (int n = 1; n < 5; n++) {
                current.append(BASE_CHARS[n]);
                for (int y = 1; y < 5; y++) {
                    current.append(BASE_CHARS[y]);
                    sequences.add(current.toString());
                    current.removeLast();
                }
                current.removeLast();
            }
            current.removeLast();
        }

        CONSENSUS_NAMES = sequences.toArray(new String[sequences.size()]);
    }

    /**
     * Half-width of the mismatch cost window, width of the edge penalty, and half of the six votes
     * that isChimeric and consensus need.
     */
    private static final int MIN_FLANK = 3;
    private static final int GAP_CODE = BASE_CHARS.length -1;

    /**
     * A fixed-capacity character stack; appending past its capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    private static class GapBuffer {
        private char[] chars;
        private int length = 0;

        private GapBuffer(int length) {
            chars = new char[length];
        }

        public void append(char ch) {
            chars[length++] = ch;
        }

        public void reset() {
            length = 0;
        }

        public void removeLast() {
            length--;
        }

        @Override
        public String toString() {
            return new String(chars, 0, length);
        }
    }

    private static int baseCode(char ch) {
        if (ch < 0 || ch >= ASCII_SIZE) {
            return -1;
        }
        return BASE_CODES[ch];
    }

    /**
     * Converts text to its CONSENSUS_NAMES index: "" gives 0, while unknown symbols or strings of
     * three or more characters give -1, which PileUp.append then drops.
     */
    private static int stringCode(String value) {
        if (value.length() == 0)
            return 0;
        if (value.length() == 0 || value.length() >= 3)
            return -1;
        int i0 = baseCode(value.charAt(0));
        if (i0 < 0 || value.length() == 1) {
            assert i0 < 0 || CONSENSUS_NAMES[i0].equals(value);
            return i0;
        }
        // The second character must be a base, 1..4, so a gap there is rejected. Example: "CG"
        // gives i0 2→1 and i1 3→2, so the code is 6 + 4 + 2 = 12, which is CONSENSUS_NAMES[12].
        --i0;
        int i1 = baseCode(value.charAt(1));
        if (i1 < 1 || i1 >= GAP_CODE)
            return -1;
        --i1;
        if (value.length() == 2) {
            int code = 6 + i0 * 4 + i1;
            assert CONSENSUS_NAMES[code].equals(value);
            return code;
        }
        int i2 = baseCode(value.charAt(2));
        if (i2 < 1 || i2 >= GAP_CODE)
            return -1;
        i2--;
        int code = 22 + 16 * i0 + 4 * i1 + i2;
        assert CONSENSUS_NAMES[code].equals(value);
        return code;
    }




    /**
     * Parallel arrays in which entry k is one vote: positions[k] holds its belief, bases[k] its
     * code and values[k] its cost (the offset argument), despite the field names.
     */
    private static class PileUp {
        private int count;
        private int[] positions = new int[4];
        private int[] bases = new int[4];
        private int[] values = new int[4];

        public void add(char base, int belief, int offset) throws DocumentOperationException {
            append(baseCode(base), belief, offset);
        }

        /**
         * Negative codes are dropped silently, so unknown characters never raise count. The growth
         * target is count*3/2+1, for example 4 to 7 to 11.
         */
        private void append(int base, int belief, int offset) throws DocumentOperationException {
            if (base < 0)
                return;
            if (count >= positions.length) {
                int newCount = count * 3 / 2 + 1;
                try {
                    positions = i.a(positions, newCount);
                    bases = i.a(bases, newCount);
                    values = i.a(values, newCount);
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            positions[count] = belief;
            bases[count] = base;
            values[count] = offset;
            count++;
        }

        public void add(String value, int belief, int offset) throws DocumentOperationException {
            append(stringCode(value), belief, offset);
        }

        /**
         * Reorders the three arrays through i.a; consensus and isChimeric then read votes by their
         * rank.
         */
        private void sort() {
            i.a(positions, bases, values, 0, count);
            i.a(positions, count);
            i.a(bases, count);
            i.a(values, count);
        }

        /**
         * Counts votes per code and reports variation when at least two codes each have more than
         * count/4 votes. With count 8, five A and three C give true (3 > 2), while seven A and one
         * C give false. With fewer than four votes the threshold is 0, so any two distinct codes
         * qualify.
         */
        public boolean hasVariation() {
            int[] baseCounts = new int[BASE_CHARS.length];
            int bestCount = 0;
            for (int s = 0; s < count; s++) {
                int base = bases[s];
                baseCounts[base]++;
                if (baseCounts[base] > bestCount)
                    bestCount = baseCounts[base];
            }
            int runnerUpCount = 0;
            for (int cost : baseCounts) {
                if (cost > count / 4)
                    runnerUpCount++;
            }
            return runnerUpCount >= 2;
        }

        /**
         * Needs at least six votes; fewer gives false.
         */
        public boolean isChimeric(int minOverlap) {
            if (count < MIN_FLANK * 2)
                return false;
            sort();
            // If the top belief exceeds 1.5 times the second (integer arithmetic), one vote
            // dominates and the column is not chimeric; for example 10 against 6 gives 10 > 9.
            if (positions[0] > positions[1] * 3 / 2)
                return false;
            // When the top three votes agree, any later vote with a belief below the third's,
            // found before the first differing base, ends the test as not chimeric.
            if (bases[0] == bases[1] && bases[1] == bases[2]) {
                for (int n = 3; n < count; n++) {
                    if (positions[n] < positions[2])
                        return false;
                    if (bases[n] != bases[2])
                        break;
                }
            }
            int[] baseCounts = new int[BASE_CHARS.length];
            int bestCount = 0;
            for (int s = 0; s < MIN_FLANK * 2; s++) {
                int base = bases[s];
                baseCounts[base]++;
                if (baseCounts[base] > bestCount)
                    bestCount = baseCounts[base];
            }
            // Tallies the first six votes plus any following ones whose belief is at least the
            // sixth's. The column is not chimeric if the leading code has all but one of them, or
            // has at least 12 and all but two. Six counted with four A and two C gives chimeric (4
            // < 5); five A and one C does not.
            int countedPositions = MIN_FLANK * 2;
            for (int n = MIN_FLANK * 2; n < count; n++) {
                if (positions[n] < positions[MIN_FLANK * 2 - 1])
                    break;
                int base = bases[n];
                baseCounts[base]++;
                if (baseCounts[base] > bestCount)
                    bestCount = baseCounts[base];
                countedPositions++;
            }
            if (bestCount >= countedPositions - 1 || (bestCount >= MIN_FLANK * 4 && bestCount >= countedPositions - 2))
                return false;
            return true;
        }

        /**
         * Return the most probable supported consensus or null if this is an unsupported location.
         */
        public String consensus(int maxWindow, int samplePresence) {
            // With fewer than six votes or samplePresence below 5 this returns null, and
            // toConsensusString falls back to the lead base or adds no insertion.
            if (count < MIN_FLANK * 2 || samplePresence < 5)
                return null;
            sort();
            // Find the primary (big) consensus options.
            int[] secondCounts = new int[CONSENSUS_NAMES.length];
            boolean hasGap = false;
            int maxError = Integer.MAX_VALUE;
            // Runs at most twice: first with no cost limit, then with maxError lowered.
            while (true) {
                int bestError = 0;
                int secondError = Integer.MAX_VALUE;
                // Each window admits votes whose belief is within window of the top vote; it
                // widens by MATCH_SCORE each step while below 3*maxWindow.
                for (int window = 0; window < maxWindow * 3; window += FastDeNovoAssembly.MATCH_SCORE) {
                    int s = 0;
                    int outliers = 0;
                    Arrays.fill(secondCounts, 0);
                    int bestCount = 0;
                    int bestCode = -1;

                    // find most frequent option...
                    while (s < count) {
                        // Stops at the first vote below positions[0] - window, so s counts a
                        // prefix of the ranked votes.
                        if (positions[s] < positions[0] - window)
                            break;
                        if (values[s] > maxError) {
                            outliers++;
                        } else {
                            int current = bases[s];
                            secondCounts[current]++;
                            if (secondCounts[current] > bestCount) {
                                bestCount = secondCounts[current];
                                bestCode = current;
                            }
                        }
                        s++;
                    }
                    Arrays.fill(secondCounts, 0);
                    int secondCount = 0;
                    int secondCode = -1;

                    // find 2nd most frequent option...
                    for (int n = 0; n < s; n++) {
                        if (values[n] > maxError) {
                            continue;
                        }
                        int secondBase = bases[n];
                        secondCounts[secondBase]++;
                        if (secondCounts[secondBase] > secondCount) {
                            if (secondBase != bestCode) {
                                secondCount = secondCounts[secondBase];
                                secondCode = secondBase;
                            }
                        }
                    }

                    // What is the offset distribution of these two options?
                    for (int n = 0; n < s; n++) {
                        int base = bases[n];
                        if (base != bestCode && base != secondCode)
                            continue;
                        if (base == GAP_CODE)
                            hasGap = true;
                        if (values[n] > bestError)
                            bestError = values[n];
                        if (values[n] < secondError)
                            secondError = values[n];
                    }

                    // Votes inside the window that are not outliers.
                    int coverage = s - outliers;
                    // samplePresence >= 5 always holds at this point, because of the early return;
                    // this tier needs at least four votes, all in agreement.
                    boolean longConsensus = samplePresence >= 5 && coverage >= 4;

                    // We have a very secure candidate
                    if (longConsensus && bestCount == coverage)
                        return CONSENSUS_NAMES[bestCode];

                    // otherwise allow a few disagreements as the sample grows
                    boolean shortConsensus = samplePresence >= 10 && coverage >= 6;
                    if (shortConsensus && bestCount >= coverage - 1)
                        return CONSENSUS_NAMES[bestCode];

                    boolean mediumConsensus = samplePresence >= 20 && coverage >= 10;

                    // Example: samplePresence 25, coverage 12, bestCount 9 and secondCount 2 fail
                    // 9 >= 10 but pass 9 >= 9 with 2 <= 2, so the code is accepted.
                    if (mediumConsensus && (bestCount >= coverage - 2 || (bestCount >= coverage - 3 && secondCount <= 2)))
                        return CONSENSUS_NAMES[bestCode];
                    boolean heavyWindow = samplePresence >= 30 && coverage >= 20;
                    if (heavyWindow && (bestCount >= coverage - 3 || (bestCount >= coverage - 5 && secondCount <= 3)))
                        return CONSENSUS_NAMES[bestCode];

                    boolean veryHeavyWindow = samplePresence >= 40 && coverage >= 30;
                    if (veryHeavyWindow && (bestCount >= coverage - 4 || (bestCount >= coverage - 6 && secondCount <= 4)))
                        return CONSENSUS_NAMES[bestCode];

                    boolean coverageWindow = samplePresence >= 50 && coverage >= 40;
                    if (coverageWindow && (bestCount >= coverage - 5 || (bestCount >= coverage - 8 && secondCount <= 4)))
                        return CONSENSUS_NAMES[bestCode];
                    
                }

                // if a gap was seen, retry once, ignoring entries whose error is above the smallest one seen

                if (!hasGap)
                    return null;
                // The second pass ends here whether or not a winner was found.
                if (maxError != Integer.MAX_VALUE)
                    return null;
                // If the smallest cost is not below the largest, every vote for the two leading
                // codes has the same cost, so lowering maxError would exclude none of them.
                if (secondError >= bestError)
                    return null;
                maxError = secondError;
            }
        }

        /**
         * Returns true as soon as at least high votes carry the code of base.
         */
        public boolean countBase(char base, int high) {
            int target = baseCode(base);
            int matches = 0;
            for (int i = 0; i < count;  i++)
                if (bases[i] == target)
                    if (++matches >= high)
                        return true;
            return false;
        }
    }

    /**
     * A list of pile-ups, one per position, grown on demand.
     */
    private static class PileUpList {
        /**
         * List index equals the column position; entries are added only as needed.
         */
        List<PileUp> columns = new ArrayList<PileUp>();

        /**
         * Pads the list with empty pile-ups up to index, so every i below size() can be read,
         * though some pile-ups there may have count 0.
         */
        public void add(int index, byte value, int belief, int offset) throws DocumentOperationException {
            while (index >= columns.size()) {
                try {
                    columns.add(new PileUp());
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            columns.get(index).add((char) value, belief, offset);
        }

        /**
         * Returns the first column whose pile-up reports isChimeric, or -1 if none does.
         */
        public int findIndex(int lengthAdjustment) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).isChimeric(lengthAdjustment))
                    return i;
            }
            return -1;
        }

        public void add(int index, String value, int belief, int offset) throws DocumentOperationException {
            while (index >= columns.size()) {
                try {
                    columns.add(new PileUp());
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            columns.get(index).add(value, belief, offset);
        }



    }

    /**
     * Check the lhs and RHS bases implied by a hit relative to the edges
     * of the lead.  Tally up all bases.
     */
    public void recordBases(ContigBlastResult result, byte[] value, AssemblyRead read) throws DocumentOperationException {

        // collect the bases of the hit that lie beyond the edges of the lead
        int containerOffset = result.getRelativePosition() ;
        // The score is truncated to int and used as the belief of every vote; the cost is always
        // 0.
        int contigOffset = result.overlapOffset(length, value.length);
        int offset = (int) result.scoreOfBestHit;
        // For forward hits, the last contigOffset bytes of value go into leftGaps in order, and
        // the first -containerOffset bytes go into rightGaps reversed: with containerOffset -3,
        // slots 0, 1 and 2 get value[2], value[1] and value[0]. Reverse hits swap the sides and
        // complement the bytes.
        if (!result.isReverseHit) {
            if (contigOffset > 0) {
                for (int n = 0; n < contigOffset; n++)
                    leftGaps.add(n, baseAt(value, value.length - contigOffset + n, read), offset, 0);
            }
            if (containerOffset < 0) {
                for (int n = 0; n < -containerOffset; n++)
                    rightGaps.add(n, baseAt(value, -containerOffset - n - 1, read), offset, 0);
            }
        } else {
            if (contigOffset > 0) {
                for (int n = 0; n < contigOffset; n++)
                    rightGaps.add(n, BaseTables.COMPLEMENT[baseAt(value, value.length - contigOffset + n, read)], offset, 0);
            }
            if (containerOffset < 0) {
                for (int n = 0; n < -containerOffset; n++)
                    leftGaps.add(n, BaseTables.COMPLEMENT[baseAt(value, -containerOffset - n - 1, read)], offset, 0);
            }
        }
    }

    /**
     * Without a contig this returns the raw byte. Otherwise the index is flipped for reversed
     * reads (length 10, index 2 becomes 7), mapped through the gapped sequence to a contig
     * position, and the contig consensus byte there is returned, complemented if reversed.
     */
    private static byte baseAt(byte[] value, int index, AssemblyRead lead) {
        byte answer = value[index];
        if (lead.contig == null)
            return answer;
        if (lead.reversed)
            index = value.length - 1 - index;

        int actualIndex = lead.getStart() + lead.gappedSequence.toSequenceIndex(index);
        byte consensus = lead.contig.consensus[actualIndex - lead.contig.minConsensusPosition];
        if (lead.reversed)
            consensus = BaseTables.COMPLEMENT[consensus];
        // With assertMismatches set, the contig byte must equal the raw byte.
        if (ContigBlastResult.assertMismatches && consensus != answer)
            throw new IllegalStateException();
        return consensus;
    }

    /**
     * Add the bases of a hit alignment to the per-column pile-ups of the lead,
     * together with the insertions between them.  Accumulate scoring information
     * per column in a pileup.
     */
    public void addAlignment(ContigBlastResult result, byte[] value) throws DocumentOperationException {
        // The hit score, truncated, is the base belief of every vote from this alignment.
        int offset = (int) result.scoreOfBestHit;
        int hitLength = result.consensusPosition(length, value.length);
        GapBuffer currentGap = null;
        int[] shortWindows;
        int upShift;
        int downShift;
        try {
            // currentGap is created under the same flags as insertions, so the insertion code
            // below runs only when that list exists.
            if (DebugFlags.tracingEnabled || DebugFlags.checksEnabled) {
                currentGap = new GapBuffer(hitLength + MIN_FLANK);
            }
            // look at half windows, weigh clusters of mismatches in the lead
            shortWindows = new int[hitLength];
            // each mismatch adds cost to every position within this distance
            upShift = MIN_FLANK;
            downShift = MIN_FLANK;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // A mismatch at 5 with hitLength 20 adds 1 to shortWindows[2..8]; mismatches at 5 and 7
        // give positions 4..8 a cost of 2.
        for (int hitPosition = 0; hitPosition < hitLength; hitPosition++) {
            if (result.matchesAt(hitPosition, bases, value))
                continue;
            for (int n = hitPosition - upShift; n <= hitPosition + downShift; n++)
                if (n >= 0 && n < hitLength) {
                    shortWindows[n]++;
                }

        }
        // The first and last three positions each get one more, so edge bases always cost at least
        // 1.
        for (int n = 0; n < upShift; n++) {
            shortWindows[n]++;
            shortWindows[hitLength - 1 - n]++;
        }
        for (int hitPosition = 0; hitPosition < hitLength; hitPosition++) {
            // A positive relative position shifts the lead index and a negative one shifts the hit
            // index; with relative position 4, hitPosition 0 gives leadPosition 4 and
            // referencePosition 0.
            int leadPosition = hitPosition + (result.getRelativePosition() > 0 ? result.getRelativePosition() : 0);
            int referencePosition = hitPosition + (result.getRelativePosition() < 0 ? -result.getRelativePosition() : 0);
            int cost = shortWindows[hitPosition];
            if (!result.bestHitGapsInThisSequence.isGapAt(leadPosition)) {
                int currentPosition = result.bestHitGapsInThisSequence.positionAt(leadPosition);
                // Reverse hits map back to forward lead coordinates: with lead length 100,
                // position 10 becomes 89.
                int actualPosition = result.isReverseHit ? bases.length - 1 - currentPosition : currentPosition;
                if (currentGap != null) {
                    // At each ungapped lead column, the gap text gathered since the previous
                    // column is flushed as an insertion vote with belief offset plus both margins,
                    // or as a "" vote except at hitPosition 0. Forward votes are keyed at
                    // currentPosition - 1 and reverse votes at actualPosition,
                    // reverse-complemented, so in both cases the key is the lead column the text
                    // follows in forward order.
                    if (currentGap.length > 0) {
                        if (!result.isReverseHit)
                            insertions.add(currentPosition - 1, currentGap.toString(), offset + leftMargin + rightMargin, cost);
                        else
                            insertions.add(actualPosition, SequenceUtilities.reverseComplement(currentGap.toString()).toString(), offset + leftMargin + rightMargin, cost);
                    } else {
                        if (hitPosition > 0) {
                            if (!result.isReverseHit)
                                insertions.add(currentPosition - 1, "", offset, cost);
                            else
                                insertions.add(actualPosition, "", offset, cost);
                        }
                    }
                    currentGap.reset();
                }

                // hitBase comes from the lead bytes (complemented for reverse hits), while
                // leadCharacter comes from value, or is '-' where value is gapped.
                byte hitBase = result.isReverseHit ? BaseTables.COMPLEMENT[bases[actualPosition]] : bases[currentPosition];
                int leadBase;
                byte leadCharacter;
                if (result.bestHitGapsInOtherSequence.isGapAt(referencePosition)) {
                    leadCharacter = '-';
                } else {
                    int otherPosition = result.bestHitGapsInOtherSequence.positionAt(referencePosition);
                    leadCharacter = value[otherPosition];
                }
                leadBase = baseCode((char) hitBase);
                int otherBase = baseCode((char) leadCharacter);
                int adjust = offset;
                // Equal codes keep the hit score as belief. Otherwise the belief rises by both
                // margins if the value side is a gap, or else by this.offset; for example score 50
                // with offset 3 gives 53.
                if (leadBase != otherBase) {
                    if (otherBase == GAP_CODE)
                        adjust += leftMargin + rightMargin;
                    else
                        adjust += this.offset;
                }
                // The vote records the value-side character, complemented for reverse hits, so
                // each column gathers what the hits show in the lead's orientation.
                columns.add(actualPosition, result.isReverseHit ? BaseTables.COMPLEMENT[leadCharacter] : leadCharacter, adjust, cost);
            } else {
                // The lead is gapped here, so the value character is buffered as inserted text;
                // '-' on both sides is rejected.
                if (currentGap != null) {
                    char currentChar = (char) value[result.bestHitGapsInOtherSequence.positionAt(referencePosition)];
                    if (currentChar == '-')
                        throw new IllegalStateException();
                    currentGap.append(currentChar);
                }
            }
        }
        // A non-empty buffer after the last column is a trailing insertion with no column to key
        // it to, and it is raised as an error.
        if (currentGap != null && currentGap.length > 0)
            throw new IllegalStateException("hitLength=" + hitLength + " currentGap=" + currentGap + " " + AssemblyRead.describeHit(result, index, state));
        if (!DebugFlags.checksEnabled)
            return;
        // Checks only: a lead column counts as covered when the hit matches there and at each
        // neighbour that exists.
        for (int hitPosition = 0; hitPosition < hitLength; hitPosition++) {
            if (hitPosition > 0 && !result.matchesAt(hitPosition - 1, bases, value))
                continue;
            if (!result.matchesAt(hitPosition, bases, value))
                continue;
            if (hitPosition + 1 < hitLength && !result.matchesAt(hitPosition + 1, bases, value))
                continue;
            int leadPosition = hitPosition + (result.getRelativePosition() > 0 ? result.getRelativePosition() : 0);
            if (result.bestHitGapsInThisSequence.isGapAt(leadPosition))
                continue;
            int currentPosition = result.bestHitGapsInThisSequence.positionAt(leadPosition);
            int actualPosition = result.isReverseHit ? bases.length - 1 - currentPosition : currentPosition;
            coverage[actualPosition]++;
        }
    }

    /**
     * Both break finders return the index of the first chimeric overhang column, or -1; they read
     * leftGaps and rightGaps, which exist only under checksEnabled.
     */
    public int getLeftBreak() {
        return leftGaps.findIndex(offset);
    }

    public int getRightBreak() {
        return rightGaps.findIndex(offset);
    }

    /**
     * Lead positions below length whose column pile-up reports hasVariation are collected through
     * h and returned as an int array.
     */
    public int[]  getVariantIndices() {
        h positions = new h();
        for (int i = 0; i < length && i < columns.columns.size(); i++) {
            PileUp column = columns.columns.get(i);
            if (column.hasVariation())
                positions.a(i);
        }
        return positions.toIntArray();
    }

    /**
     * Checks only: marks positions that at least five hits cover with three matches in a row.
     */
    public BitSet getCoveredPositions() {
        BitSet positions = new BitSet(length);
        for (int i = 0; i < length; i++) {
            if (coverage[i] >= 5)
                positions.set(i);
        }
        return positions;
    }

    /**
     * At each lead position the column consensus replaces the base, a '-' drops the position, and
     * any insertion consensus is appended after it. offset serves as maxWindow and maxDistance as
     * samplePresence, so with a maxDistance below 5 the lead comes back unchanged except that its
     * '-' characters are removed.
     */
    public String toConsensusString(int maxDistance) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char self = insertionBase(i, maxDistance);
            if (self == '\0')
                self = (char) bases[i];
            if (self != '-')
                result.append(self);
            if (i < insertions.columns.size()) {
                String insertion = insertions.columns.get(i).consensus(offset, maxDistance);
                if (insertion != null)
                    result.append(insertion);
            }
        }
        return result.toString();
    }

    /**
     * Returns the first character of the column consensus, or '\0' if there is none; column votes
     * are single bytes, so any consensus string here is one character long.
     */
    char insertionBase(int index, int maxDistance) {
        if (index < columns.columns.size()) {
            String insertionBases = columns.columns.get(index).consensus(offset, maxDistance);
            if (insertionBases != null)
                return insertionBases.charAt(0);
        }
        return '\0';
    }

}
