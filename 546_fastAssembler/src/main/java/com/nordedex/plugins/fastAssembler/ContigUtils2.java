/*
 * Contig positions map to indices in the consensus byte array and in the count arrays by
 * subtracting contig.offset. The per-base counts (A, C, G, T and gap) exist only when
 * contig.initialised is true, while consensus and totalCounts always exist.
 * ensureConsensusCapacity reallocates all of them with spare room on both sides and reports the
 * size change to AssemblyStatistics. shiftBasesLeft, shiftBasesRight and removeLastBase then move
 * columns in place within that capacity. updateConsensus runs the checks verifyConsensus,
 * checkMismatches and checkAgainstReference, which stop with assertions or IllegalStateException
 * on disagreement, and the remaining helpers build consensus strings and count base matches
 * between the consensus and a read.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.Arrays;

import unnamed.DebugLog;

/**
 * Helpers for maintaining and checking the consensus arrays of a contig.
 */
class ContigUtils2 {

    /**
     * Does nothing when the array already holds requiredSize entries. Otherwise capacity becomes
     * requiredSize * 3 / 2 + 1, capped at contig.number, and only the first sequenceCount entries
     * are copied. Example: requiredSize 10 gives 16, or 12 if contig.number is 12.
     */
    static void growSequenceArray(Contig contig, int requiredSize) {
        if (contig.sequences.length < requiredSize) {
            //grow by half then add 1 (since capacity could be zero)
            int newCapacity = requiredSize * 3 / 2 + 1;
            //unnecessary to need space for more sequences than possible.
            if (newCapacity > contig.number) {
                newCapacity = contig.number;
            }
            ContigRead[] newContigReadArray = new ContigRead[newCapacity];
            System.arraycopy(contig.sequences, 0, newContigReadArray, 0, contig.sequenceCount);
            contig.sequences = newContigReadArray;
        }
    }

    /**
     * For each read, counts the columns in [start, end) where the read base and the consensus
     * differ and neither is a gap. The contig is rejected when any read's count exceeds
     * Contig.undefinedIndex. value is used only in the exception message.
     */
    public static void checkMismatches(Contig contig, AssemblyState context, int value) {
        for (int i=0; i<contig.sequenceCount; i++) {
            ContigRead sequence = contig.sequences[i];
            int mismatchCount = 0;
            for (int position  = sequence.getStart(); position < sequence.getEnd(); position++) {
                char read = (char)sequence.getBaseFromSequence(context.scoreParams.getSequence(sequence.sequenceIndex), position);
                char consensus = (char)contig.consensus[position - contig.offset];
                if (read != consensus && read != '-' && consensus != '-') {
                   mismatchCount++;
                }
            }
            if (mismatchCount > Contig.undefinedIndex) {
                // The contig is dumped only when it holds fewer than 1000 sequences; the exception
                // is thrown either way.
                if (contig.getSequenceCount() < 1000)
                    ContigUtils.dumpContig(contig, "Sequence " + sequence.sequenceIndex + " has too many disagreements " + mismatchCount, context);
                throw new IllegalStateException("When adding to contig " + contig.contigIndex + " with valueToLog=" + value + " mismatchCount=" + mismatchCount);
            }
        }

    }

    /**
     * Takes a snapshot of the incrementally maintained consensus string, count arrays and
     * hitCount, re-evaluates the whole range minStart..maxEnd, and compares the result with the
     * snapshot. Every disagreement dumps the contig and fails an assertion. With assertions
     * disabled, the method only produces the dumps and returns normally.
     */
    public static void verifyConsensus(Contig contig, AssemblyState context) throws DocumentOperationException {
        String consensusString = getConsensusString(contig);
        boolean initialised = contig.initialised;
        // The per-base arrays are copied only when initialised is true, the same condition under
        // which ensureConsensusCapacity allocates them; otherwise they are not compared.
        int[] countsACopy = initialised ? ArrayUtilities.copyOf(contig.countsA,contig.countsA.length) : null;
        int[] countsCCopy = initialised ? ArrayUtilities.copyOf(contig.countsC,contig.countsC.length) : null;
        int[] countsGCopy = initialised ? ArrayUtilities.copyOf(contig.countsG,contig.countsG.length) : null;
        int[] countsTCopy = initialised ? ArrayUtilities.copyOf(contig.countsT,contig.countsT.length) : null;
        int[] countsGapCopy = initialised ? ArrayUtilities.copyOf(contig.countsGap,contig.countsGap.length) : null;
        int[] totalCountsCopy = ArrayUtilities.copyOf(contig.totalCounts,contig.totalCounts.length);
        int hitCount = contig.hitCount;

        // The snapshots must be taken before this call, because the re-evaluation rewrites the
        // state being checked.
        contig.evaluateRange(context, contig.minStart, contig.maxEnd, false, false, false);
        String newConsensusString = getConsensusString(contig);

        if (!consensusString.equals(newConsensusString)) {
            ContigUtils.dumpContig(contig, "x", context);
            ContigUtils.reportDifference(newConsensusString, consensusString);
            assert false;
        }
        if (initialised) {
            verifyConsensusArray("consensusA", contig.countsA, countsACopy, contig, context);
            verifyConsensusArray("consensusC", contig.countsC, countsCCopy, contig, context);
            verifyConsensusArray("consensusG", contig.countsG, countsGCopy, contig, context);
            verifyConsensusArray("consensusT", contig.countsT, countsTCopy, contig, context);
            verifyConsensusArray("consensusGaps", contig.countsGap, countsGapCopy, contig, context);
        }
        verifyConsensusArray("consensusTotal", contig.totalCounts, totalCountsCopy, contig, context);
        // Re-evaluating the range must leave the contig's hitCount unchanged.
        assert hitCount == contig.hitCount;
    }

    /**
     * values holds the state after re-evaluation and valuesCopy the snapshot taken before it; any
     * difference is logged, the contig is dumped, and an assertion fails.
     */
    private static void verifyConsensusArray(String name, int[] values, int[] valuesCopy, Contig contig, AssemblyState context) {
        if (!Arrays.equals(values, valuesCopy)) {
            DebugLog.log("For " + name);
            DebugLog.log("Expect: " + Arrays.toString(values));
            DebugLog.log("Actual: " + Arrays.toString(valuesCopy));
            ContigUtils.dumpContig(contig, name, context);
            assert false;
        }
    }

    /**
     * Shifts all the bases (including gaps) in the specified range left by an offset.
     * There must be sufficient capacity to the left to perform this operation!
     * @param context AssemblyState
     * @param contig The contig to move the bases for
     * @param start The leftmost position to move
     * @param end The rightmost position to move
     * @param offset The distance to move
     * @throws DocumentOperationException if copying a column fails during the operation
     */
    static void shiftBasesLeft(AssemblyState context, Contig contig, int start, int end, int offset) throws DocumentOperationException {
        if (offset == 0) {
            return;
        }
        // Capacity is only guaranteed for minStart..maxEnd, so the destination columns must
        // already lie within the contig's bounds.
        ensureConsensusCapacity(contig, context);
        // Moving left, the loop climbs from start. Each destination column lies below its source,
        // so a source column is read before a later step overwrites it.
        for (int position = start; position <= end; position++) {
            ContigUtils.copyColumn(context, contig, position, contig, position - offset, false);
        }
    }
    
    /**
      * Shifts all the bases (including gaps) in the specified range right by an offset.
     * There must be sufficient capacity to the right to perform this operation!
     * @param context AssemblyState
     * @param contig The contig to move the bases for
     * @param start The leftmost position to move
     * @param end The rightmost position to move
      * @param offset The distance to move
     * @throws DocumentOperationException if copying a column fails during the operation
      */
    static void shiftBasesRight(AssemblyState context, Contig contig, int start, int end, int offset) throws DocumentOperationException {
        if (offset == 0) {
            return;
        }
        ensureConsensusCapacity(contig, context);
        // Moving right, the loop descends from end, so an overlapping source column is read before
        // a later step overwrites it.
        for (int position = end; position >= start; position--) {
            ContigUtils.copyColumn(context, contig, position, contig, position + offset, false);
        }
    }

    /**
     * Ensures that the specified Contig's consensus arrays cover its range, reallocating them with spare room on either end if needed.
     * @param contig The Contig to ensure the capacity for.
     * @param context AssemblyState
     * @throws DocumentOperationException if the new arrays cannot be allocated
     */
    static void ensureConsensusCapacity(Contig contig, AssemblyState context) throws DocumentOperationException {
        // Example: with offset 100 and a 50-long consensus, columns 100..149 are covered; minStart
        // 99 or maxEnd 150 forces a reallocation.
        boolean recreate = contig.consensus == null
                || contig.minStart < contig.offset
                || contig.maxEnd > contig.offset + contig.consensus.length -1;
        if (recreate) {
            // The old length is withdrawn from the statistics before the new length is added, so
            // the totals reflect only the arrays now held.
            if (contig.consensus != null) {
                context.stats.addContigLength(-contig.consensus.length);
                if (contig.initialised) context.stats.addIncrementalConsensusLength(-contig.consensus.length);
            }
            int range = contig.maxEnd - contig.minStart + 1;
            // A quarter of the range is added as spare on each side. Example: minStart 0 and
            // maxEnd 99 give range 100, slop 25, size 150 and newOffset -25.
            int slop = (range / 4);
            int size = range + (2 * slop);
            boolean initialised = contig.initialised;
            byte[] newConsensus;
            int[] newConsensusA;
            int[] newConsensusC;
            int[] newConsensusG;
            int[] newConsensusT;
            int[] newConsensusGaps;
            int[] newConsensusTotal;
            // All new arrays are allocated before any contig field is replaced. An
            // OutOfMemoryError here is rethrown as DocumentOperationException.
            try {
                newConsensus = new byte[size];
                newConsensusA = initialised ? new int[size] : null;
                newConsensusC = initialised ? new int[size] : null;
                newConsensusG = initialised ? new int[size] : null;
                newConsensusT = initialised ? new int[size] : null;
                newConsensusGaps = initialised ? new int[size] : null;
                newConsensusTotal = new int[size];
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e);
            }
            int newOffset = contig.minStart - slop;
            if (contig.consensus != null) {
                // copyOffset is the index in the new arrays where old index 0 lands. Example: old
                // offset 100 and length 50, new bounds 90..160, give range 71, slop 17, size 105,
                // newOffset 73, so copyOffset is 27 and all 50 columns fit.
                int copyOffset = contig.offset - newOffset;
                int copyStart = 0;
                int copyLength = contig.consensus.length;
                // If minStart has moved right past the old offset, the old columns before the new
                // start are dropped.
                if (copyOffset < 0) {
                    copyStart = -copyOffset;
                    copyLength -= copyStart;
                    copyOffset = 0;
                }
                // Old columns beyond the new array's end are clipped off.
                if (copyLength > size - copyOffset) {
                    copyLength = size - copyOffset;
                }
                System.arraycopy(contig.consensus, copyStart, newConsensus, copyOffset, copyLength);
                if (initialised) {
                    System.arraycopy(contig.countsA, copyStart, newConsensusA, copyOffset, copyLength);
                    System.arraycopy(contig.countsC, copyStart, newConsensusC, copyOffset, copyLength);
                    System.arraycopy(contig.countsG, copyStart, newConsensusG, copyOffset, copyLength);
                    System.arraycopy(contig.countsT, copyStart, newConsensusT, copyOffset, copyLength);
                    System.arraycopy(contig.countsGap, copyStart, newConsensusGaps, copyOffset, copyLength);
                }
                System.arraycopy(contig.totalCounts, copyStart, newConsensusTotal, copyOffset, copyLength);
            }
            contig.consensus = newConsensus;
            context.stats.addContigLength(contig.consensus.length);
            if (contig.initialised) context.stats.addIncrementalConsensusLength(contig.consensus.length);
            if (initialised) {
                contig.countsA = newConsensusA;
                contig.countsC = newConsensusC;
                contig.countsG = newConsensusG;
                contig.countsT = newConsensusT;
                contig.countsGap = newConsensusGaps;
            }
            contig.totalCounts = newConsensusTotal;
            // The offset is changed together with the arrays, so position - offset keeps pointing
            // at the same column.
            contig.offset = newOffset;
        }
    }

    /**
     * Deletes the column at position newIndex by shifting newIndex + 1..maxEnd one place left,
     * clearing the vacated last slot and decrementing maxEnd. The assertions require the deleted
     * column to hold only gaps. Example: offset 0, newIndex 5 and maxEnd 9 copy indices 6..9 to
     * 5..8, clear 9 and leave maxEnd 8.
     */
    static void removeLastBase(Contig contig, int newIndex) {
        int src = newIndex - contig.offset + 1;
        int dest = newIndex - contig.offset;
        int length = contig.maxEnd - newIndex;
        assert (!contig.initialised) || (contig.countsA[dest] == 0);
        assert (!contig.initialised) || (contig.countsC[dest] == 0);
        assert (!contig.initialised) || (contig.countsG[dest] == 0);
        assert (!contig.initialised) || (contig.countsT[dest] == 0);
        assert (!contig.initialised) || (contig.countsGap[dest] == contig.totalCounts[dest]);
        shiftConsensusArrays(contig, src, dest, length);
        dest = contig.maxEnd - contig.offset;
        contig.consensus[dest] = 0;
        if (contig.initialised) {
            contig.countsA[dest] = 0;
            contig.countsC[dest] = 0;
            contig.countsG[dest] = 0;
            contig.countsT[dest] = 0;
            contig.countsGap[dest] = 0;
        }
        contig.totalCounts[dest] = 0;
        contig.maxEnd -= 1;
    }

    /**
     * Each array is shifted within itself, which System.arraycopy performs correctly even when
     * source and destination ranges overlap.
     */
    private static void shiftConsensusArrays(Contig contig, int copyOffset, int newOffset, int copySize) {
        System.arraycopy(contig.consensus, copyOffset, contig.consensus, newOffset, copySize);
        if (contig.initialised) {
            System.arraycopy(contig.countsA, copyOffset, contig.countsA, newOffset, copySize);
            System.arraycopy(contig.countsC, copyOffset, contig.countsC, newOffset, copySize);
            System.arraycopy(contig.countsG, copyOffset, contig.countsG, newOffset, copySize);
            System.arraycopy(contig.countsT, copyOffset, contig.countsT, newOffset, copySize);
            System.arraycopy(contig.countsGap, copyOffset, contig.countsGap, newOffset, copySize);
        }
        System.arraycopy(contig.totalCounts, copyOffset, contig.totalCounts, newOffset, copySize);
    }

    /**
     * Copies bases from one contig to another.
     * @param context AssemblyState
     * @param destContig The destination Contig to copy to
     * @param newOffset The offset in the destination Contig to copy to
     * @param sourceContig The Contig to copy from.
     * @param size The total number of bases to copy
     * @param complement Whether to complement bases as they are copied
     * @param forward Selects from which end of the source the bases are read
     * @throws DocumentOperationException if copying a column fails.
     */
    static void copyBases(AssemblyState context, Contig destContig, int newOffset, int size, Contig sourceContig, boolean complement, boolean forward) throws DocumentOperationException {
        // Destination columns always run upward from newOffset, and the flags choose the source
        // order. Example: size 3 and source columns 0..9 read 0,1,2 when forward; 9,8,7 when
        // forward and complemented; 7,8,9 when not forward; and 2,1,0 when not forward but
        // complemented.
        for (int i = 0; i<size; i++) {
            int position;
            if (forward) {
                if (complement) {
                    position = sourceContig.maxEnd - i;
                } else {
                    position = sourceContig.minStart + i;
                }
            } else {
                if (complement) {
                    position = sourceContig.minStart + (size - 1) - i;
                } else {
                    position = sourceContig.maxEnd - (size - 1) + i;
                }
            }
            ContigUtils.copyColumn(context, sourceContig, position, destContig, newOffset + i, complement);
        }
    }


    /**
     * One index steps down from start when forward is true and up otherwise, while the other
     * climbs from newOffset. The source contig must have its per-base counts, or an
     * IllegalStateException is thrown.
     */
    public static void copyColumns(AssemblyState context, Contig sourceContig, Contig destContig, int start, int newOffset, int length, boolean forward) throws DocumentOperationException {
        if (!sourceContig.initialised) throw new IllegalStateException();
        for (int i = 0; i<length; i++) {
            ContigUtils.addColumn(context, destContig, forward ? start - i : start + i, sourceContig, newOffset + i, forward);
        }
    }

    /**
     * Emits one character per column and throws if any column byte is still 0. For a circular
     * contig only contig.overhang characters are emitted, and column i is compared with column i +
     * overhang, keeping the base with the larger totalCounts; on a tie the first column wins.
     * Example: length 12 and overhang 8 compare columns 0..3 with 8..11 and take 4..7 as they are.
     */
    public static String getConsensusString(Contig contig) {
        int length = contig.getLength();
        int ungappedLength = length;
        boolean circular = contig.isCircular();
        if (circular) length = contig.overhang;
        StringBuilder consensusString = new StringBuilder(length);

        for (int i=0; i<length; i++) {
            byte consensusChar = contig.consensus[i+contig.getStartPosition()];
            if (circular) {
                if (i+length < ungappedLength) {
                    if (contig.totalCounts[i + length + contig.getStartPosition()] > contig.totalCounts[i + contig.getStartPosition()]) {
                        consensusChar = contig.consensus[i + length + contig.getStartPosition()];
                    }
                }
            }
            if (consensusChar == 0) {
                throw new IllegalStateException("invalid consensus char at index " + i + " of " + length + " / " + ungappedLength);
            }
            consensusString.append((char)consensusChar);
        }
        return StringUtilities.extract(consensusString);
    }

    public static String formatConsensusCounts(Contig contig, int[] counts) {
        int length = contig.getLength();
        StringBuilder consensusCountsString = new StringBuilder(length);

        // Counts 0 to 9 print as digits. Counts 10 to 269 print as '@' plus count / 10, so 10
        // gives 'A' and 269 gives 'Z'. Anything larger prints as '+'.
        for (int i=0; i<length; i++) {
            int count = counts[i+contig.getStartPosition()];
            char countChar;
            if (count <= 9) {
                countChar = (char)('0'+count);
            } else if (count <= 269) {
                countChar = (char)('@'+count/10);
            } else {
                countChar = '+';
            }
            consensusCountsString.append(countChar);
        }
        return StringUtilities.extract(consensusCountsString);
    }

    /**
     * Each check has its own gate: the full re-evaluation runs only for contigs no longer than
     * Contig.consensusLengthLimit, the mismatch scan only when Contig.undefinedIndex is
     * non-negative, and the reference check only when Contig.label is set.
     */
    static void updateConsensus(Contig contig, AssemblyState context, int value) throws DocumentOperationException {
        if (contig.getLength() <= Contig.consensusLengthLimit) {
            verifyConsensus(contig, context);
        }
        if (Contig.undefinedIndex >= 0) checkMismatches(contig, context, value);
        checkAgainstReference(contig, value);
    }

    /**
     * Passes when the consensus, or its reverse complement, occurs anywhere in Contig.label.
     */
    private static void checkAgainstReference(Contig contig, int value) {
        if (Contig.label == null) return;
        String consensus = getConsensusString(contig);
        if (Contig.label.indexOf(consensus) < 0) {
            String rc = SequenceUtilities.reverseComplement(consensus).toString();
            if (Contig.label.indexOf(rc) < 0) {
                throw new IllegalStateException("Contig consensus is not a sub sequence of expected reference sequence " + value);
            }
        }
    }

    /**
     * c1 is an index straight into the consensus array, not a contig position, and c2 is a
     * position in the read. When complement is true, the read base is complemented through
     * ContigUtils.complementTable before the comparison.
     */
    static boolean matchesBase(Contig contig, ImmutableSequence s1, byte[] s1Bytes, int c1, int c2, boolean complement) {
        byte b1 = contig.consensus[c1];
        byte b2 = getBaseAt(s1, s1Bytes, c2);
        if (complement) b2 = ContigUtils.complementTable[b2];
        return b2 == b1;
    }

    /**
     * Uses the raw byte array when one is supplied, and otherwise falls back to the sequence's
     * charAtIgnoringEndGaps.
     */
    static byte getBaseAt(ImmutableSequence sequence, byte[] sequenceBytes, int position) {
        if (sequenceBytes == null) {
            return (byte)sequence.charAtIgnoringEndGaps(position);
        } else {
            return sequenceBytes[position];
        }
    }

    /**
     * Walks the consensus by len and the read by dir for at most min(allowedDiffs, length) steps.
     * At the first mismatch where one side is a gap, it may try one alternative alignment that
     * skips that gap. The result is the larger of the straight match count and that alternative.
     */
    static int countBestMatches(Contig contig, ImmutableSequence s1, byte[] s1Bytes, int c1, int c2, boolean complement, int dir, int len, int allowedDiffs, int length) {
        int matchCount = 0;
        int newMatchCount = 0;

        // Compare at most 'length' positions and allow at most one recursion that skips a gap.
        int maxMatches = allowedDiffs;
        if (maxMatches > length) maxMatches = length;

        // Gap skipping is allowed only when length exceeds allowedDiffs. Example: allowedDiffs 2
        // and length 5 give maxMatches 2 and a budget of 1, but allowedDiffs 5 and length 3 give
        // maxMatches 3 and a budget of 0.
        int recurse = length - maxMatches;
        if (recurse > 1) recurse = 1;

        for (int i=0; i<maxMatches; i++) {
            int contigIndex = c1 + (i * len);
            int sequenceIndex = c2 + (dir * i);
            byte b1 = contig.consensus[contigIndex];
            byte b2 = getBaseAt(s1, s1Bytes, sequenceIndex);
            if (complement) b2 = ContigUtils.complementTable[b2];
            boolean isSame = b2 == b1;
            if (isSame) {
                matchCount++;
            } else if (recurse > 0) {
                if (b1 == '-') {
                    // The alternative advances past the consensus gap, keeps the read position,
                    // and counts from there with the steps still remaining. The outer loop
                    // meanwhile keeps counting the unshifted alignment.
                    newMatchCount = matchCount + countBestMatches(contig, s1, s1Bytes, contigIndex + len, sequenceIndex, complement, dir, len, maxMatches - i, maxMatches - i);
                    recurse--;
                } else if (b2 == '-') {
                    // Here the read gap is skipped instead: the read position advances by dir
                    // while the consensus index stays put.
                    newMatchCount = matchCount + countBestMatches(contig, s1, s1Bytes, contigIndex, sequenceIndex + dir, complement, dir, len, maxMatches - i, maxMatches - i);
                    recurse--;
                }
            }

        }
        return Math.max(matchCount, newMatchCount);
    }

}
