/*
 * Static helpers for FastDeNovoAssemblyContig: they grow the placed-read array, reallocate and
 * shift the per-column consensus, count and total arrays, read the consensus as a string, score
 * how well a sequence lines up against the consensus, and run self-checks. Column arrays are
 * indexed by contig position minus contig.offset, which is why the shift methods call expandRange
 * before moving any columns. validate ties the checks together: verifyConsensus rebuilds the
 * consensus and compares it with a snapshot, checkDisagreements measures each placed read against
 * the consensus, and checkReference matches the consensus against a known reference. A static
 * maximum disagreement count is kept across calls and contigs.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArrayUtilities;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class ContigUtils {

    /**
     * Grows contig.sequences so it can hold n reads, keeping the first sequenceCount entries. The
     * new length is n*3/2+1, capped at contig.capacity; for example n=10 gives 16. Nothing happens
     * when the array already has n or more slots.
     */
    static void ensureCapacity(FastDeNovoAssemblyContig contig, int n) {
        if (contig.sequences.length < n) {
            // make it bigger

            //we increase by 50% to avoid having to do these lots if we grow slowly..
            int newLength = (n * 3) / 2 + 1;
            if (newLength > contig.capacity) {
                newLength = contig.capacity;
            }
            PlacedSequence[] newSequences = new PlacedSequence[newLength];
            System.arraycopy(contig.sequences, 0, newSequences, 0, contig.sequenceCount);
            contig.sequences = newSequences;
        }
    }

    /**
     * Largest per-read mismatch count seen by checkDisagreements, shared by all contigs, raised
     * only there and cleared by resetMaxDisagreement. Reads listed in IGNORED_SEQUENCES never
     * raise it.
     */
    private static AtomicInteger maxDisagreement = new AtomicInteger(0);

    static int getMaxDisagreement() {
        return maxDisagreement.get();
    }

    static void resetMaxDisagreement() {
        maxDisagreement.set(0);
    }

    /**
     * For each placed read, counts the columns in [contigStart, contigEnd) where the read base
     * differs from the consensus, skipping any column where either side is a gap. It raises the
     * shared maximum, and for a read not in IGNORED_SEQUENCES whose count exceeds
     * MAX_DISAGREEMENTS it logs the alignment and throws. valueToLog appears only in the exception
     * text.
     */
    public static void checkDisagreements(FastDeNovoAssemblyContig contig, AssemblyContext assemblyContext, int valueToLog) {
        for (int i = 0; i < contig.sequenceCount; i++) {
            PlacedSequence placedSequence = contig.sequences[i];
            int mismatchCount = 0;
            for (int j = placedSequence.getContigStart(); j < placedSequence.getContigEnd(); j++) {
                // Consensus arrays are indexed by contig position minus contig.offset; the read
                // base is fetched from the shared sequence store by the read's index.
                char c = (char) placedSequence.charAt2(assemblyContext.sequenceStore.getSequence(placedSequence.sequenceIndex), j);
                char cons = (char) contig.consensus[j - contig.offset];
                if (c != cons && c != '-' && cons != '-') {
                    mismatchCount++;
                }
            }
            if (mismatchCount > 0 && mismatchCount > maxDisagreement.get() && !contig.IGNORED_SEQUENCES.contains(placedSequence.sequenceIndex)) {
                maxDisagreement.set(mismatchCount);
            }
            if (mismatchCount > contig.MAX_DISAGREEMENTS && !contig.IGNORED_SEQUENCES.contains(placedSequence.sequenceIndex)) {
                // The full contig is logged only when depth is below 1000, which keeps the output
                // for very deep contigs small.
                if (contig.getDepth() < 1000) {
                    AssemblyUtils.logContig(contig, "Sequence " + placedSequence.sequenceIndex + " has too many disagreements " + mismatchCount, assemblyContext);
                }
                StringBuilder cons = new StringBuilder();
                StringBuilder sequence = new StringBuilder();
                StringBuilder diffs = new StringBuilder();
                boolean printed = false;
                // Builds three aligned rows (consensus, read, and a '*' marker wherever they
                // differ, gaps included) and logs the base counts of the first differing column
                // only.
                for (int j = placedSequence.getContigStart(); j <= placedSequence.getContigEnd(); j++) {
                    char c = (char) placedSequence.charAt2(assemblyContext.sequenceStore.getSequence(placedSequence.sequenceIndex), j);
                    char c2 = (char) contig.consensus[j - contig.offset];
                    cons.append(c2);
                    sequence.append(c);
                    diffs.append(c == c2 ? ' ' : '*');
                    if (!printed && c != c2) {
                        printed = true;
                        Logs.info("at " + j + " cons=" + c2 + " A=" + contig.countA[j - contig.offset] +
                                " C=" + contig.countC[j - contig.offset] +
                                " G=" + contig.countG[j - contig.offset] +
                                " T=" + contig.countT[j - contig.offset] +
                                " -=" + contig.countGaps[j - contig.offset]);
                    }
                }
                Logs.info("Diff: " + diffs);
                Logs.info("Cons: " + cons);
                Logs.info("Seq : " + sequence);

                throw new IllegalStateException("When adding to contig " + contig.id + " with valueToLog=" + valueToLog + " mismatchCount=" + mismatchCount + " circularLength=" + contig.circularLength + " range " + contig.minPosition + "->" + contig.maxPosition + " seq=" + placedSequence.sequenceIndex + " contig#seq=" + contig.sequenceCount);
            }
        }
    }

    /**
     * Snapshots the consensus string, bounds, per-base counts, totals and revision, then resets
     * the consensus and recomputes it from the reads over the same range. Any difference between
     * the snapshot and the rebuilt state is logged and trips an assert, so the check only halts
     * execution when assertions are enabled.
     */
    public static void verifyConsensus(FastDeNovoAssemblyContig contig, AssemblyContext assemblyContext) throws DocumentOperationException {
        int oldMin = contig.minPosition;
        int oldMax = contig.maxPosition;
        String oldConsensus = getConsensus(contig);
        boolean hasCounts = contig.hasCounts;
        // Count arrays are copied only when the contig keeps them; totals are always copied
        // because they always exist.
        int[] oldCountA = hasCounts ? IntArrayUtilities.copyOf(contig.countA, contig.countA.length) : null;
        int[] oldCountC = hasCounts ? IntArrayUtilities.copyOf(contig.countC, contig.countC.length) : null;
        int[] oldCountG = hasCounts ? IntArrayUtilities.copyOf(contig.countG, contig.countG.length) : null;
        int[] oldCountT = hasCounts ? IntArrayUtilities.copyOf(contig.countT, contig.countT.length) : null;
        int[] oldCountGaps = hasCounts ? IntArrayUtilities.copyOf(contig.countGaps, contig.countGaps.length) : null;
        int[] oldTotals = IntArrayUtilities.copyOf(contig.totals, contig.totals.length);
        int oldRevision = contig.revision;
        contig.resetConsensus(false);
        // For a circular contig the recomputed bounds may only shrink; growing beyond the old
        // bounds throws. The old bounds are then restored so the recompute covers the same columns
        // as before.
        if (contig.circularLength > 0) {
            if (oldMin > contig.minPosition) {
                throw new IllegalStateException("oldMinLeftHandPosition=" + oldMin + " but now " + contig.minPosition);
            }
            if (oldMax < contig.maxPosition) {
                throw new IllegalStateException("oldMaxRightHandPosition=" + oldMax + " but now " + contig.maxPosition);
            }
            contig.minPosition = oldMin;
            contig.maxPosition = oldMax;
        }
        if (oldMax != contig.maxPosition || oldMin != contig.minPosition) {
            GeneralUtilities.println("old=" + oldMin + "/" + oldMax + " new=" + contig.minPosition + "/" + contig.maxPosition + " circular=" + contig.circularLength);
            AssemblyUtils.logContig(contig, "x", assemblyContext);
            assert false;
        }
        // Recomputes over the restored bounds; the result must match the snapshot taken before the
        // reset, character for character.
        contig.computeConsensus(assemblyContext, contig.minPosition, contig.maxPosition, false, false, 1);
        String newConsensus = getConsensus(contig);
        if (!oldConsensus.equals(newConsensus)) {
            AssemblyUtils.logContig(contig, "x", assemblyContext);
            AssemblyUtils.logDiff(newConsensus, oldConsensus);
            assert false;
        }
        if (hasCounts) {
            verifyCounts("consensusA", contig.countA, oldCountA, contig, assemblyContext);
            verifyCounts("consensusC", contig.countC, oldCountC, contig, assemblyContext);
            verifyCounts("consensusG", contig.countG, oldCountG, contig, assemblyContext);
            verifyCounts("consensusT", contig.countT, oldCountT, contig, assemblyContext);
            verifyCounts("consensusGaps", contig.countGaps, oldCountGaps, contig, assemblyContext);
        }
        verifyCounts("consensusTotal", contig.totals, oldTotals, contig, assemblyContext);
        assert oldRevision == contig.revision;
        assert oldMin == contig.minPosition;
        assert oldMax == contig.maxPosition;
    }

    /**
     * Compares two count arrays over their full length. Callers pass the freshly recomputed array
     * first, logged as "Expect", and the snapshot second, logged as "Actual".
     */
    private static void verifyCounts(String name, int[] expectedCounts, int[] actualCounts, FastDeNovoAssemblyContig contig, AssemblyContext assemblyContext) {
        if (!Arrays.equals(expectedCounts, actualCounts)) {
            Logs.info("For " + name);
            Logs.info("Expect: " + Arrays.toString(expectedCounts));
            Logs.info("Actual: " + Arrays.toString(actualCounts));
            AssemblyUtils.logContig(contig, name, assemblyContext);
            assert false;
        }
    }

    /**
     * Moves columns colFrom..colTo to the positions amount lower. Going in ascending order means
     * each source column is read before a lower copy can overwrite it when ranges overlap; for
     * example colFrom=5, colTo=7, amount=2 copies 5→3, 6→4, 7→5. An amount of 0 returns without
     * touching the arrays.
     */
    static void shiftColumnsLeft(AssemblyContext assemblyContext, FastDeNovoAssemblyContig contig, int colFrom, int colTo, int amount) throws DocumentOperationException {
        if (amount == 0) {
            return;
        }
        expandRange(contig, assemblyContext);
        for (int i = colFrom; i <= colTo; i++) {
            AssemblyUtils.copyColumn(assemblyContext, contig, i, contig, i - amount, false);
        }
    }

    /**
     * Mirror of shiftColumnsLeft. Iterating from colTo downward keeps overlapping sources intact;
     * for example colFrom=5, colTo=7, amount=2 copies 7→9, 6→8, 5→7.
     */
    static void shiftColumnsRight(AssemblyContext assemblyContext, FastDeNovoAssemblyContig contig, int colFrom, int colTo, int amount) throws DocumentOperationException {
        if (amount == 0) {
            return;
        }
        expandRange(contig, assemblyContext);
        for (int i = colTo; i >= colFrom; i--) {
            AssemblyUtils.copyColumn(assemblyContext, contig, i, contig, i + amount, false);
        }
    }

    /**
     * Reallocates the column arrays when there are none yet or when minPosition..maxPosition no
     * longer fits inside the window that starts at offset. The new window adds a quarter of the
     * range on each side, and the memory budget is adjusted by the difference in size.
     */
    static void expandRange(FastDeNovoAssemblyContig contig, AssemblyContext assemblyContext) throws DocumentOperationException {
        if (contig.consensus == null || contig.minPosition < contig.offset
                || contig.maxPosition > contig.offset + contig.consensus.length - 1) {

            if (contig.consensus != null) {
                // The old arrays' size is released from the budget here and the new size is added
                // after allocation, so the budget tracks only the current arrays.
                assemblyContext.budget.addBases(-contig.consensus.length);
                if (contig.hasCounts) {
                    assemblyContext.budget.addCounts(-contig.consensus.length);
                }

            }

            // leave a quarter of the range free on each side
            int range = contig.maxPosition - contig.minPosition + 1;
            // Example: minPosition=100 and maxPosition=199 give range 100, extra 25 and newRange
            // 150, so the new offset is 75 and the window covers positions 75..224.
            int extra = range / 4;
            int newRange = range + 2 * extra;
            boolean hasCounts = contig.hasCounts;
            byte[] newConsensus;
            int[] countA;
            int[] countC;
            int[] countG;
            int[] countT;
            int[] countGaps;
            int[] newTotals;
            try {
                newConsensus = new byte[newRange];
                countA = hasCounts ? new int[newRange] : null;
                countC = hasCounts ? new int[newRange] : null;
                countG = hasCounts ? new int[newRange] : null;
                countT = hasCounts ? new int[newRange] : null;
                countGaps = hasCounts ? new int[newRange] : null;
                newTotals = new int[newRange];
            } catch (OutOfMemoryError e) {
                // Running out of memory while allocating is reported as a
                // DocumentOperationException instead of an Error. Because the old size was already
                // taken off the budget above, that change is not undone on this path.
                throw new DocumentOperationException(e);
            }

            int offset = contig.minPosition - extra;



            if (contig.consensus != null) {//this means that we have already had some items set in this sequence
                int dstPos;
                int srcPos;
                int len;
                // dstPos is where the old window's first cell lands in the new one. When it is
                // negative, the old cells that fall before the new offset are dropped, and len is
                // then clipped so the copy stays within the new array. New cells outside the
                // copied span start at zero.
                dstPos = contig.offset - offset;
                srcPos = 0;
                len = contig.consensus.length;
                if (dstPos < 0) {
                    srcPos = -dstPos;
                    len -= srcPos;
                    dstPos = 0;
                }
                if (len > newConsensus.length - dstPos) {
                    len = newConsensus.length - dstPos;
                }
                System.arraycopy(contig.consensus, srcPos, newConsensus, dstPos, len);
                if (hasCounts) {
                    System.arraycopy(contig.countA, srcPos, countA, dstPos, len);
                    System.arraycopy(contig.countC, srcPos, countC, dstPos, len);
                    System.arraycopy(contig.countG, srcPos, countG, dstPos, len);
                    System.arraycopy(contig.countT, srcPos, countT, dstPos, len);
                    System.arraycopy(contig.countGaps, srcPos, countGaps, dstPos, len);
                }
                System.arraycopy(contig.totals, srcPos, newTotals, dstPos, len);
            }
            contig.consensus = newConsensus;
            assemblyContext.budget.addBases(contig.consensus.length);
            if (contig.hasCounts) {
                assemblyContext.budget.addCounts(contig.consensus.length);
            }
            if (hasCounts) {
                contig.countA = countA;
                contig.countC = countC;
                contig.countG = countG;
                contig.countT = countT;
                contig.countGaps = countGaps;
            }
            contig.totals = newTotals;
            contig.offset = offset;
        }
    }
    /**
     * Deletes a column given as a contig position. In count mode the asserts require the column to
     * hold only gaps, meaning no A/C/G/T and a gap count equal to the total. Columns
     * column+1..maxPosition each move down by one; for example column=12 and maxPosition=20 move 8
     * columns.
     */
    static void removeColumn(FastDeNovoAssemblyContig contig, int column) {
        int srcI = column - contig.offset + 1;
        int dstI = column - contig.offset;
        int length = contig.maxPosition - column;
        if (contig.hasCounts) {
            assert contig.countA[dstI] == 0;
            assert contig.countC[dstI] == 0;
            assert contig.countG[dstI] == 0;
            assert contig.countT[dstI] == 0;
            assert contig.countGaps[dstI] == contig.totals[dstI];
        }
        moveColumns(contig, srcI, dstI, length);
        int srcIndex = contig.maxPosition - contig.offset;

        // After the shift, the old last cell still holds the value it had before, so it is zeroed
        // before maxPosition is decremented. The circular length, when set, shrinks with it.
        contig.consensus[srcIndex] = 0;//make sure the end get's blanked out
        if (contig.hasCounts) {
            contig.countA[srcIndex] = 0;
            contig.countC[srcIndex] = 0;
            contig.countG[srcIndex] = 0;
            contig.countT[srcIndex] = 0;
            contig.countGaps[srcIndex] = 0;
        }
        contig.totals[srcIndex] = 0;

        contig.maxPosition--;
        if (contig.circularLength > 0) {
            contig.circularLength--;
        }
    }

    /**
     * srcI and dstI are array indexes, not contig positions. System.arraycopy handles overlapping
     * ranges within the same array, so moving in either direction is allowed.
     */
    private static void moveColumns(FastDeNovoAssemblyContig contig, int srcI, int dstI, int length) {
        System.arraycopy(contig.consensus, srcI, contig.consensus, dstI, length);
        if (contig.hasCounts) {
            System.arraycopy(contig.countA, srcI, contig.countA, dstI, length);
            System.arraycopy(contig.countC, srcI, contig.countC, dstI, length);
            System.arraycopy(contig.countG, srcI, contig.countG, dstI, length);
            System.arraycopy(contig.countT, srcI, contig.countT, dstI, length);
            System.arraycopy(contig.countGaps, srcI, contig.countGaps, dstI, length);
        }
        System.arraycopy(contig.totals, srcI, contig.totals, dstI, length);
    }

    /**
     * Copies amount columns from an end of src to dst starting at dstIndex. pushLeft takes them
     * from the min end and the other choice takes them from the max end, while invertedOffset
     * reverses the order. With amount=3, minPosition=10 and maxPosition=20, the source indexes are
     * 10,11,12 (pushLeft); 20,19,18 (pushLeft, inverted); 18,19,20 (neither); and 12,11,10
     * (inverted only).
     */
    static void copyColumns(AssemblyContext assemblyContext, FastDeNovoAssemblyContig dst, int dstIndex, int amount,
                            FastDeNovoAssemblyContig src, boolean invertedOffset, boolean pushLeft)
            throws DocumentOperationException {
        for (int i = 0; i < amount; i++) {
            int srcIndex;
            if (pushLeft) {
                if (invertedOffset) {
                    srcIndex = src.maxPosition - i;
                } else {
                    srcIndex = src.minPosition + i;
                }
            } else {
                if (invertedOffset) {
                    srcIndex = src.minPosition + (amount - 1) - i;
                } else {
                    srcIndex = src.maxPosition - (amount - 1) + i;
                }
            }
            AssemblyUtils.copyColumn(assemblyContext, src, srcIndex, dst, dstIndex + i, invertedOffset);
        }
    }

    /**
     * Adds src columns into dst's counts rather than replacing them, so dst must keep counts. When
     * sourceMinusDestinationPosition is true the source index walks down while the destination
     * walks up.
     */
    public static void addColumns(AssemblyContext assemblyContext, FastDeNovoAssemblyContig dst, FastDeNovoAssemblyContig src, int srcIndex, int dstIndex, int amount, boolean sourceMinusDestinationPosition) throws DocumentOperationException {
        if (!dst.hasCounts) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < amount; i++) {
            AssemblyUtils.addColumn(assemblyContext, src, sourceMinusDestinationPosition ? srcIndex - i : srcIndex + i, dst, dstIndex + i, sourceMinusDestinationPosition);
        }
    }


    /**
     * Builds the consensus string from the column bytes. For a circular contig only circularLength
     * characters are produced. Where the contig runs past one full turn, each wrapped column
     * competes with its twin one turn later, and the twin with the higher total wins. For example,
     * with circularLength 100 and length 110, characters 0..9 may be taken from columns 100..109.
     * A zero byte means an unset column and throws.
     */
    public static String getConsensus(FastDeNovoAssemblyContig contig) {
        int size = contig.getLength();
        int realSize = size;
        boolean isCircular = contig.isCircular();
        if (isCircular) {
            size = contig.circularLength;
        }
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            byte b = contig.consensus[i + contig.getOffset()];
            if (isCircular && i + size < realSize && contig.totals[i + size + contig.getOffset()] > contig.totals[i + contig.getOffset()]) {
                b = contig.consensus[i + size + contig.getOffset()];
            }
            if (b == 0) {
                throw new IllegalStateException("invalid consensus char at index " + i + " of " + size + " / " + realSize);
            }
            sb.append((char) b);
        }
        return StringUtilities.extract(sb);
    }

    /**
     * Encodes each count as one character: 0–9 as digits, 10–269 as letters by tens (10–19 is 'A',
     * 260–269 is 'Z'), and anything above 269 as '+'.
     */
    public static String getCountString(FastDeNovoAssemblyContig contig, int[] counts) {
        int size = contig.getLength();
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            int val = counts[i + contig.getOffset()];
            char ch;
            if (val > 9) {
                if (val > 269) {
                    ch = '+';
                } else {
                    ch = (char) ('A' + (val / 10 - 1));
                }
            } else {
                ch = (char) ('0' + val);
            }
            sb.append(ch);
        }
        return StringUtilities.extract(sb);
    }

    /**
     * Runs the checks in order: a full consensus rebuild only for contigs no longer than
     * MAX_VALIDATE_LENGTH, the disagreement check unless MAX_DISAGREEMENTS is negative, and the
     * reference check only when requested.
     */
    static void validate(FastDeNovoAssemblyContig contig, AssemblyContext assemblyContext, int valBeingAssembled, boolean validateReference) throws DocumentOperationException {
        if (contig.getLength() <= contig.MAX_VALIDATE_LENGTH) {
            verifyConsensus(contig, assemblyContext);
        }
        if (contig.MAX_DISAGREEMENTS >= 0) {
            checkDisagreements(contig, assemblyContext, valBeingAssembled);
        }
        if (validateReference) {
            checkReference(assemblyContext, contig, valBeingAssembled);
        }
    }

    /**
     * Passes when no reference is set, or when the consensus or its reverse complement occurs
     * anywhere in the reference. Otherwise it throws with the value being assembled.
     */
    private static void checkReference(AssemblyContext context, FastDeNovoAssemblyContig contig, int valBeingAssembled) {
        String ref = contig.REFERENCE_SEQUENCE;
        if(ref == null) {
            return;
        }
        String consensus = getConsensus(contig);
        if(ref.indexOf(consensus) >= 0 || ref.indexOf(SequenceUtilities.reverseComplement(consensus).toString()) >= 0) {
            return;
        }
        throw new IllegalStateException("Contig consensus is not a sub sequence of expected reference sequence " + valBeingAssembled);
    }


    /**
     * i is an index straight into the consensus array, not a contig position. For a flipped
     * sequence its base is complemented through the COMPLEMENT table before the comparison.
     */
    static boolean matchesAt(FastDeNovoAssemblyContig contig, ImmutableSequence seq, byte[] seqBases, int i, int j, boolean flipped) {
        byte b1 = contig.consensus[i];
        byte b2 = getBase(seq, seqBases, j);
        if (flipped) {
            b2 = AssemblyUtils.COMPLEMENT[b2];
        }
        return b2 == b1;
    }

    /**
     * Uses the raw byte array when one is given, and otherwise reads the base from the sequence
     * itself.
     */
    static byte getBase(ImmutableSequence seq, byte[] seqBases, int j) {
        if (seqBases == null) {
            return (byte) seq.charAtIgnoringEndGaps(j);
        } else {
            return seqBases[j];
        }
    }

    /**
     * Same as the array overload below, applied to this contig's consensus bytes with at most 2
     * gaps allowed.
     */
    static int countMismatches(FastDeNovoAssemblyContig contig, ImmutableSequence seq, byte[] seqBases,
                               int contigStart, int seqStart,
                               boolean flipped, int seqStep,
                               int contigStep, int maxLength, int maxScore,
                               boolean shouldAddWithGaps) {
        return countMismatches(contig.consensus, seq, seqBases, contigStart, seqStart, flipped, seqStep, contigStep, maxLength, maxScore, shouldAddWithGaps, 2);
    }

    /**
     * Walks up to maxScore aligned positions, stepping the consensus by contigStep and the
     * sequence by seqStep, and returns the best count of positions where the bases are equal, even
     * though the variable is called mismatches. When a gap meets a different base and gap budget
     * remains, the rest of the alignment is also scored recursively with one fewer gap, and the
     * best branch total is kept.
     */
    static int countMismatches(byte[] consensus, ImmutableSequence seq, byte[] seqBases,
                               int contigStart, int seqStart,
                               boolean flipped, int seqStep,
                               int contigStep, int maxLength, int maxScore,
                               boolean shouldAddWithGaps, int maxGapsAllowed) {
        int mismatches = 0;
        if (maxScore > maxLength) {
            maxScore = maxLength;
        }
        // The gap budget is the slack between maxLength and maxScore, capped by maxGapsAllowed.
        // For example, maxLength 50 and maxScore 48 give 2. Each recursive level has a smaller
        // budget, which bounds the depth of the recursion.
        int gapsAllowed = (maxLength - maxScore);

        if (gapsAllowed > maxGapsAllowed) {
            gapsAllowed = maxGapsAllowed;
        }
        int maxMismatchesFromRemainingGapsOptions = 0;
        for (int k = 0; k < maxScore; k++) {
            int i = contigStart + k * contigStep;
            int j = seqStart + seqStep * k;
            byte b1 = consensus[i];
            byte b2 = getBase(seq, seqBases, j);
            if (flipped) {
                b2 = AssemblyUtils.COMPLEMENT[b2];
            }
            // A gap on both sides scores nothing. Because the loop bound is read on each pass,
            // raising maxScore lets the walk reach one position further, up to maxLength.
            if (b2 == '-' && b1 == '-') {
                //don't increment the number of mismatches
                if (maxScore < maxLength) {
                    //extend the range of things to keep us aligned
                    maxScore++;
                }
            } else if (b2 == b1) {
                mismatches++;
            } else if (gapsAllowed > 0) {
                // each gap option is explored recursively on the rest of the alignment
                boolean exploreOptions = shouldAddWithGaps;
                // A consensus gap against a base: with shouldAddWithGaps set, one branch skips the
                // consensus column while keeping the sequence position. Every time, another branch
                // steps both past the column. Each branch passes maxScore - k in the maxLength
                // slot and maxLength - k - 1 in the maxScore slot, and the callee caps the latter
                // to the former.
                if (b1 == '-') {
                    gapsAllowed--;
                    if (exploreOptions) {
                        //skip the consensus gap, keeping the sequence position
                        int newGapOption = countMismatches(consensus, seq, seqBases, i + contigStep, j,
                                flipped, seqStep, contigStep,
                                maxScore - k, maxLength - k - 1, shouldAddWithGaps, gapsAllowed);
                        maxMismatchesFromRemainingGapsOptions = Math.max(maxMismatchesFromRemainingGapsOptions, mismatches + newGapOption);
                    }
                    //step past this position in both consensus and sequence
                    maxMismatchesFromRemainingGapsOptions = Math.max(maxMismatchesFromRemainingGapsOptions,
                            mismatches + countMismatches(consensus, seq, seqBases, i + contigStep, j + seqStep,
                            flipped, seqStep, contigStep,
                            maxScore - k, maxLength - k - 1, shouldAddWithGaps, gapsAllowed));

                } else if (b2 == '-') {
                    // A sequence gap against a base, handled like the case above except that the
                    // optional branch skips the sequence position and keeps the consensus column.
                    // A plain base mismatch, or any mismatch once the budget is spent, scores
                    // nothing and the walk continues.
                    gapsAllowed--;
                    if (exploreOptions) {
                        //skip the sequence gap, keeping the consensus position
                        int newGapOption = countMismatches(consensus, seq, seqBases, i, j + seqStep,
                                flipped, seqStep, contigStep,
                                maxScore - k, maxLength - k - 1, shouldAddWithGaps, gapsAllowed);
                        maxMismatchesFromRemainingGapsOptions = Math.max(maxMismatchesFromRemainingGapsOptions, mismatches + newGapOption);
                    }
                    //step past this position in both consensus and sequence
                    maxMismatchesFromRemainingGapsOptions = Math.max(maxMismatchesFromRemainingGapsOptions,
                            mismatches + countMismatches(consensus, seq, seqBases, i + contigStep, j + seqStep, flipped, seqStep, contigStep,
                            maxScore - k, maxLength - k - 1, shouldAddWithGaps, gapsAllowed));
                }

            }
        }
        // The straight walk continues even after branching, so the result is whichever is larger:
        // the ungapped count or the best gapped branch plus the count made before it split.
        return Math.max(mismatches, maxMismatchesFromRemainingGapsOptions);
    }
}
