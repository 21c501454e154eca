package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DebugLog;

/**
 * Various odds and ends for manipulating contigs.
 */
class ContigHelper {
    /** Makes sure the fragment array can hold at least the given number of fragments, growing it if necessary */
    static void ensureCapacity(Contig contig, int atLeastThisMuch) {
        if (contig.fragments.length < atLeastThisMuch) {
            // grow by 1.5x, capped at the maximum
            int length = atLeastThisMuch * 3 / 2 + 1;
            // When the cap is below the request the array ends up smaller than asked for, so
            // callers must keep fragment counts within maxFragments.
            if (length > contig.maxFragments) {
                length = contig.maxFragments;
            }
            Fragment[] bigger = new Fragment[length];
            // Only the first fragmentCount entries are copied; slots past it are treated as
            // unused.
            System.arraycopy(contig.fragments, 0, bigger, 0, contig.fragmentCount);
            contig.fragments = bigger;
        }
    }

    /** Keeps track of the worst disagreement we've ever seen. */
    private static AtomicInteger maxDisagreement = new AtomicInteger(0);
    static int getMaxDisagreement() {
        return maxDisagreement.get();
    }
    static void resetMaxDisagreement() {
        maxDisagreement.set(0);
    }

    /**
     * Verifies that the number of mismatches between this contig and each of the fragments it contains is within a
     * limit, throwing an exception otherwise.
     */
    public static void checkDisagreements(Contig contig, Assembly assembly, int valueToLog) {
        for (int k = 0; k < contig.fragmentCount; k++) {
            Fragment fragment = contig.fragments[k];
            int mismatchCount = 0;
            for (int jj = fragment.getStart(); jj < fragment.getEnd(); jj++) {
                char c = (char) fragment.baseAt(assembly.sequences.get(fragment.name), jj);
                char consensusChar = (char) contig.consensus[jj - contig.offset];
                if (c != consensusChar && c != '-' && consensusChar != '-') {
                    mismatchCount++;
                }
            }
            // Only nonzero counts from fragments not in excludedNames raise the recorded maximum.
            // The read and the set are separate steps, so concurrent callers can lose a larger
            // value.
            if (mismatchCount > 0 && mismatchCount > maxDisagreement.get() && !Contig.excludedNames.contains(fragment.name)) {
                maxDisagreement.set(mismatchCount);
            }
            // A negative maxDisagreements turns the check off; finishContig only calls this method
            // when it is zero or more.
            if (mismatchCount > Contig.maxDisagreements && !Contig.excludedNames.contains(fragment.name)) {
                // Full dumps are limited to contigs under 1000 fragments to keep the log output
                // bounded.
                if (contig.size() < 1000) {
                    SequenceEdits.dump(contig, "Sequence " + fragment.name + " has too many disagreements " + mismatchCount, assembly);
                }
                // for debugging
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                StringBuilder diff = new StringBuilder();
                boolean first = true;
                // This loop includes getEnd() and compares gaps as well, so the diff can show more
                // columns and more stars than were counted as mismatches above.
                for (int jj = fragment.getStart(); jj <= fragment.getEnd(); jj++) {
                    char c = (char) fragment.baseAt(assembly.sequences.get(fragment.name), jj);
                    char consensusChar = (char) contig.consensus[jj - contig.offset];
                    sb1.append((char) consensusChar);
                    sb2.append((char) c);
                    char diffc = ' ';
                    if (c != consensusChar) {
                        diffc = '*';
                    }
                    diff.append(diffc);
                    if (first && c != consensusChar) {
                        first = false;
                        DebugLog.println("at " + jj + " cons=" + consensusChar + " A=" + contig.countsA[jj - contig.offset] + " C=" + contig.countsC[jj - contig.offset] + " G=" + contig.countsG[jj - contig.offset] + " T=" + contig.countsT[jj - contig.offset] + " -=" + contig.countsGap[jj - contig.offset]);
                    }
                }
                DebugLog.println("Diff: " + diff);
                DebugLog.println("Cons: " + sb1);
                DebugLog.println("Seq : " + sb2);
                throw new IllegalStateException("When adding to contig " + contig.id+" with valueToLog="+valueToLog + " mismatchCount=" + mismatchCount + " circularLength=" + contig.circularLength + " range " + contig.start + "->" + contig.end + " seq=" + fragment.name + " contig#seq=" + contig.fragmentCount);
            }
        }
    }

    /** Does some moderately costly sanity checks to verify that the consensus is self consistent */
    public static void verifyConsensus(Contig contig, Assembly assembly) throws DocumentOperationException {
        int origStart = contig.start;
        int origEnd = contig.end;
        String origConsensus = getConsensus(contig);
        boolean hasCounts = contig.hasCounts;
        // Snapshots are taken before reset, because reset and rebuild overwrite the arrays in
        // place.
        int[] nA = contig.hasCounts ? ArrayUtilities.copyOf(contig.countsA, contig.countsA.length) : null;
        int[] nC = contig.hasCounts ? ArrayUtilities.copyOf(contig.countsC, contig.countsC.length) : null;
        int[] nG = contig.hasCounts ? ArrayUtilities.copyOf(contig.countsG, contig.countsG.length) : null;
        int[] nT = contig.hasCounts ? ArrayUtilities.copyOf(contig.countsT, contig.countsT.length) : null;
        int[] nGap = contig.hasCounts ? ArrayUtilities.copyOf(contig.countsGap, contig.countsGap.length) : null;
        // countsTotal is always copied, since it exists whether or not the contig has per-base
        // counts.
        int[] nTotal = ArrayUtilities.copyOf(contig.countsTotal, contig.countsTotal.length);
        int origModCount = contig.modCount;

        // we reset to check that rebuild gives the same as having it built incrementally
        contig.reset();
        // Rebuilding from scratch over the same range must reproduce exactly what the incremental
        // updates built; any difference points to a bug in the incremental path.
        contig.rebuild(assembly, contig.start, contig.end, false, false, false);

        String now = getConsensus(contig);
        if (!now.equals(origConsensus)) {
            SequenceEdits.dump(contig, "x", assembly);
            SequenceEdits.printDifference(now, origConsensus);
            // Failures only stop execution when assertions are enabled; otherwise the dump and the
            // printed difference are the only signal.
            assert false;
        }

        if (hasCounts) {
            checkArray("consensusA", contig.countsA, nA, contig, assembly);
            checkArray("consensusC", contig.countsC, nC, contig, assembly);
            checkArray("consensusG", contig.countsG, nG, contig, assembly);
            checkArray("consensusT", contig.countsT, nT, contig, assembly);
            checkArray("consensusGaps", contig.countsGap, nGap, contig, assembly);
        }
        checkArray("consensusTotal", contig.countsTotal, nTotal, contig, assembly);
        // The rebuild must not change modCount, start or end, so running the check leaves the
        // contig as it was.
        assert origModCount == contig.modCount;
        assert origStart == contig.start;
        assert origEnd == contig.end;
    }

    private static void checkArray(String consensusA, int[] a, int[] n, Contig contig, Assembly assembly) {
        // Here a holds the rebuilt values and n holds the snapshot, so the Expect and Actual
        // labels describe the rebuilt array and the old copy.
        if (!Arrays.equals(a, n)) {
            DebugLog.println("For " + consensusA);
            DebugLog.println("Expect: " + Arrays.toString(a));
            DebugLog.println("Actual: " + Arrays.toString(n));
            SequenceEdits.dump(contig, consensusA, assembly);
            assert false;
        }
    }

    /** shift everything in a range left by the given shift */
    static void shiftLeft(Assembly session, Contig contig, int idx, int endIdx, int shift) throws DocumentOperationException {
        // we don't need to allocate a new tmp array to duplicate fragments because we are going forwards so no overwrites of current value
        if (shift == 0) {
            return;
        }
        // Buffers are grown before any copy so every target column has room in the arrays.
        ensureBuffers(contig, session);
        // Moving left while walking upward means each source column is read before any later step
        // writes over it.
        for (int i = idx; i <= endIdx; i++) {
            SequenceEdits.copyColumn(session, contig, i, contig, i - shift, false);
        }
    }

    /** shift everything in a range right by the given shift */
    static void shiftRight(Assembly session, Contig contig, int idx, int endIdx, int shift) throws DocumentOperationException {
        // we don't need to allocate a new tmp array to duplicate fragments because we are going backwards so no overwrites of current value
        if (shift == 0) {
            return;
        }
        ensureBuffers(contig, session);
        // Moving right while walking downward keeps unread source columns from being overwritten.
        for (int i = endIdx; i >= idx; i--) {
            SequenceEdits.copyColumn(session, contig, i, contig, i + shift, false);
        }
    }

    /** Makes sure the consensus buffers cover the contig's range, reallocating them with spare room when they don't. */
    static void ensureBuffers(Contig contig, Assembly assembly) throws DocumentOperationException {
        // Buffers are reallocated only when the start or end index falls outside the current
        // window offset..offset+length-1.
        if (contig.consensus == null || contig.start < contig.offset || contig.end > (contig.offset+contig.consensus.length - 1)) {
            if (contig.consensus != null) {
                // The old buffers are subtracted from the memory accounting before the new size is
                // added back below.
                assembly.memory.adjustConsensusUsage(-contig.consensus.length);
                if (contig.hasCounts) {
                    assembly.memory.adjustCountsUsage(-contig.consensus.length);
                }
            }
            // reallocate new buffers
            int newLength = contig.end - contig.start + 1;
            // add 25% on each side
            int increment = newLength / 4;
            // For a range of 100 columns the increment is 25, giving 150 columns with offset =
            // start - 25. For ranges under 4 columns there is no padding.
            newLength = newLength + increment * 2;

            byte[] nc;
            int[] nA, nC, nG, nT, nGap, nTotal;
            boolean doCounts = contig.hasCounts;
            try {
                nc = new byte[newLength];
                nA = doCounts ? new int[newLength] : null;
                nC = doCounts ? new int[newLength] : null;
                nG = doCounts ? new int[newLength] : null;
                nT = doCounts ? new int[newLength] : null;
                nGap = doCounts ? new int[newLength] : null;
                nTotal = new int[newLength];
            } catch (OutOfMemoryError e) {
                // An allocation failure becomes a DocumentOperationException, so the operation
                // fails without the error taking down the process.
                throw new DocumentOperationException(e);
            }
            // make some room above and below so that we dont end up reallocating lots of times
            int newOffset = contig.start - increment;
            if (contig.consensus != null) {
                // preserve the existing data
                int offset = (contig.offset - newOffset);
                int from = 0;
                int length = contig.consensus.length;
                if (offset < 0) {
                    from = -offset;
                    length -= from;
                    offset = 0;
                }
                // The copy is clipped so it cannot run past the end of the new buffer when the old
                // window extends beyond it.
                if (length > newLength - offset) {
                    length = newLength - offset;
                }

                System.arraycopy(contig.consensus, from, nc, offset, length);
                if (doCounts) {
                    System.arraycopy(contig.countsA, from, nA, offset, length);
                    System.arraycopy(contig.countsC, from, nC, offset, length);
                    System.arraycopy(contig.countsG, from, nG, offset, length);
                    System.arraycopy(contig.countsT, from, nT, offset, length);
                    System.arraycopy(contig.countsGap, from, nGap, offset, length);
                }
                System.arraycopy(contig.countsTotal, from, nTotal, offset, length);
            }
            contig.consensus = nc;
            assembly.memory.adjustConsensusUsage(contig.consensus.length);
            if (contig.hasCounts) {
                assembly.memory.adjustCountsUsage(contig.consensus.length);
            }
            if (doCounts) {
                contig.countsA = nA;
                contig.countsC = nC;
                contig.countsG = nG;
                contig.countsT = nT;
                contig.countsGap = nGap;
            }
            contig.countsTotal = nTotal;
            contig.offset = newOffset;
        }
    }

    /** opposite of insert */
    static void removeColumn(Contig contig, int idx) {
        // Every column after idx moves down by one. The column being removed must be empty,
        // meaning all its entries are gaps.
        int srcIdx = idx - contig.offset + 1;
        int destIdx = idx - contig.offset;
        int length = contig.end - idx;
        if (contig.hasCounts) {
            assert contig.countsA[destIdx] == 0;
            assert contig.countsC[destIdx] == 0;
            assert contig.countsG[destIdx] == 0;
            assert contig.countsT[destIdx] == 0;
            assert contig.countsGap[destIdx] == contig.countsTotal[destIdx];
        }
        shiftColumns(contig, srcIdx, destIdx, length);
        // After the shift, the old last column is cleared and end shrinks by one, so the consensus
        // and all count arrays stay aligned.
        destIdx = contig.end - contig.offset;
        contig.consensus[destIdx] = 0;
        if (contig.hasCounts) {
            contig.countsA[destIdx] = 0;
            contig.countsC[destIdx] = 0;
            contig.countsG[destIdx] = 0;
            contig.countsT[destIdx] = 0;
            contig.countsGap[destIdx] = 0;
        }
        contig.countsTotal[destIdx] = 0;
        contig.end--;
    }

    /**
     * System.arraycopy handles overlapping ranges within the same array correctly, so an in-place
     * shift in either direction works.
     */
    private static void shiftColumns(Contig contig, int srcIdx, int destIdx, int length) {
        System.arraycopy(contig.consensus, srcIdx, contig.consensus, destIdx, length);
        if (contig.hasCounts) {
            System.arraycopy(contig.countsA, srcIdx, contig.countsA, destIdx, length);
            System.arraycopy(contig.countsC, srcIdx, contig.countsC, destIdx, length);
            System.arraycopy(contig.countsG, srcIdx, contig.countsG, destIdx, length);
            System.arraycopy(contig.countsT, srcIdx, contig.countsT, destIdx, length);
            System.arraycopy(contig.countsGap, srcIdx, contig.countsGap, destIdx, length);
        }
        System.arraycopy(contig.countsTotal, srcIdx, contig.countsTotal, destIdx, length);
    }

    /** Copies a certain number of columns from one contig to another, either reversed or not, updating the consensus */
    static void copyColumns(Assembly session, Contig dest, int idx, int length, Contig fragment, boolean doComplement, boolean toLeft) throws DocumentOperationException {
        for (int i = 0; i < length; i++) {
            int j;
            // toLeft with a complement reads the source from its end backwards. Without toLeft,
            // the last `length` source columns are taken, either mirrored or in order.
            if (toLeft) {
                if (doComplement) {
                    j = fragment.end - i;
                } else {
                    j = fragment.start + i;
                }
            } else {
                if (doComplement) {
                    j = fragment.start + (length - 1) - i;
                } else {
                    j = fragment.end - (length - 1) + i;
                }
            }
            SequenceEdits.copyColumn(session, fragment, j, dest, idx + i, doComplement);
        }
    }

    /**
     * Copies a certain number of columns from one contig to another, either reversed or not.  The destination must
     * have counts.
     */
    public static void copyPairedColumns(Assembly session, Contig dest, Contig fragment, int idx0, int idx, int length, boolean doComplement) throws DocumentOperationException {

        // Paired copies write per-base counts, so a destination without counts is rejected up
        // front.
        if (!dest.hasCounts) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < length; i++) {
            int j;
            if (doComplement) {
                // Reverse-complemented copies walk the source backwards from idx0.
                j = idx0 - i;
            } else {
                j = idx0 + i;
            }
            SequenceEdits.copyPairedColumn(session, fragment, j, dest, idx + i, doComplement);
        }
    }

    /**
     * Returns the consensus sequence for the contig.
     */
    public static String getConsensus(Contig contig) {
        int len = contig.length();
        int origLen = len;
        boolean isCircular = contig.isCircular();
        // A circular contig yields only circularLength characters. Columns past that point overlap
        // the start again, and the overlapping column with more coverage wins.
        if (isCircular) {
            len = contig.circularLength;
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int idx = i + contig.startIndex();
            byte c = contig.consensus[idx];
            if (isCircular) {
                int altIdx = i + len;
                if (altIdx < origLen && contig.countsTotal[altIdx + contig.startIndex()] > contig.countsTotal[idx]) {
                    // for circular contigs, prefer the wrapped-around column when it has more coverage
                    c = contig.consensus[altIdx + contig.startIndex()];
                }
            }
            // A zero byte marks a column that was never filled in, so it is rejected rather than
            // emitted.
            if (c == 0) {
                throw new IllegalStateException("invalid consensus char at index " + i + " of " + len + " / " + origLen);
            }
            sb.append((char) c);
        }
        return StringUtilities.extract(sb);
    }

    /**
     * To display the counts.  Counts above 269 are encoded as '+', counts from 10 to 269 as 'A' to 'Z' (one letter per
     * ten), and counts below 10 as digits.
     */
    public static String encodeCounts(Contig contig, int[] counts) {
        int len = contig.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int c = counts[i + contig.startIndex()];
            char charToAdd;
            if (c > 9) {
                // The limit is 269 because 260 to 269 map to 'Z' ('@'+26). For example, 45 gives
                // 'D' and 7 gives '7'. Negative counts are not handled.
                if (c > 269) {
                    charToAdd = '+';
                } else {
                    charToAdd = (char) ('@' + (c / 10));
                }
            } else {
                charToAdd = (char) ('0' + c);
            }
            sb.append(charToAdd);
        }
        return StringUtilities.extract(sb);
    }

    /** Runs the enabled sanity checks on a finished contig. */
    static void finishContig(Contig contig, Assembly assembly, int valueToLog) throws DocumentOperationException {
        // The costly full rebuild check is skipped for contigs longer than maxLength.
        if (contig.length() <= Contig.maxLength) {
            verifyConsensus(contig, assembly);
        }
        if (Contig.maxDisagreements >= 0) {
            checkDisagreements(contig, assembly, valueToLog);
        }
        checkAgainstReference(contig, valueToLog);
    }

    /** For testing to see of an output contig is contained within an expected reference sequence */
    private static void checkAgainstReference(Contig contig, int valueToLog) {
        String ref = Contig.referenceSequence;
        if (ref == null) {
            return;
        }
        String fwd = getConsensus(contig);
        // The consensus passes if it or its reverse complement appears in the reference.
        if (ref.indexOf(fwd) < 0) {
            String cons = SequenceUtilities.reverseComplement(fwd).toString();
            if (ref.indexOf(cons) < 0) {
                throw new IllegalStateException("Contig consensus is not a sub sequence of expected reference sequence "+valueToLog);
            }
        }
    }

    /**
     * Returns true if the fragment base at idx2 matches the contig consensus at idx1
     */
    static boolean matchesBase(Contig contig, ImmutableSequence fragment, byte[] rc, int idx1, int idx2, boolean doComplement) {
        byte consensusChar = contig.consensus[idx1];
        byte c2 = getBase(fragment, rc, idx2);
        if (doComplement) {
            c2 = SequenceEdits.complement[c2];
        }
        boolean match = (c2 == consensusChar);
        return match;
    }

    static byte getBase(ImmutableSequence s, byte[] cs, int idx2) {
        // With no precomputed array, the base is read from the sequence. Otherwise cs is indexed
        // directly and must already cover idx2.
        if (cs == null) {
            return (byte) s.charAtIgnoringEndGaps(idx2);
        }
        return (byte) cs[idx2];
    }

    /**
     * Returns the number of matched characters between a section of contig and a linear piece of fragment.  A match
     * is when the fragment base equals the consensus base.  The fragment base considered may be reverse complemented.
     * Up to two gaps on one side are tried as alternative alignments.
     *
     * @param contig          the contig to match, uses the consensus sequence
     * @param fragment        the sequence to match
     * @param contigStart     starting point for consensus sequence, doesn't have to be 1st base in fragment
     * @param seqStart        starting point in fragment sequence
     * @param fragmentIsRC    true if the fragment should be reverse complimented
     * @param contigDir       step applied to the fragment index, usually 1
     * @param seqDir          step applied to the consensus index, usually 1
     * @param maxFragWindow   number of columns to compare, widened when both sides have a gap
     * @param mismatchTally   upper limit for the widened window
     * @param contigRootIsA   <code>true</code> to also try alignments that skip a gap on only one side
     * @return the number of matches between consensus and fragment
     */
    static int countMatches(Contig contig, ImmutableSequence fragment, byte[] cs, int contigStart, int seqStart, boolean fragmentIsRC, int contigDir, int seqDir, int maxFragWindow, int mismatchTally, boolean contigRootIsA) {
        return scoreAlignment(contig.consensus, fragment, cs, contigStart, seqStart, fragmentIsRC, contigDir, seqDir, maxFragWindow, mismatchTally, contigRootIsA, 2);
    }

    /**
     * Returns the number of matched characters between a section of consensus and a linear piece of fragment.  A
     * match is when the fragment base equals the consensus base.  The fragment base considered may be reverse
     * complemented.  Where one side has a gap, alternative alignments skipping it are tried, up to maxGaps times.
     *
     * @param consensus     the consensus sequence to match
     * @param fragment      the sequence to match
     * @param contigStart   starting point for consensus sequence, doesn't have to be 1st base in fragment
     * @param seqStart      starting point in fragment sequence
     * @param fragmentIsRC  true if the fragment should be reverse complimented
     * @param contigDir     step applied to the fragment index, usually 1
     * @param seqDir        step applied to the consensus index, usually 1
     * @param maxFragWindow number of columns to compare, widened when both sides have a gap
     * @param mismatchTally upper limit for the widened window
     * @param contigRootIsA <code>true</code> to also try alignments that skip a gap on only one side
     * @param maxGaps       maximum number of gaps to skip
     * @return the number of matches between consensus and fragment
     */
    static int scoreAlignment(byte[] consensus, ImmutableSequence fragment, byte[] rc, int contigStart, int seqStart, boolean fragmentIsRC, int contigDir, int seqDir, int maxFragWindow, int mismatchTally, boolean contigRootIsA, int maxGaps) {
        int matches = 0;
        // The window is capped at mismatchTally. The slack between the two, at most maxGaps, is
        // the budget of gaps that may be skipped.
        if (maxFragWindow > mismatchTally) {
            maxFragWindow = mismatchTally;
        }
        int total = mismatchTally - maxFragWindow;
        if (total > maxGaps) {
            total = maxGaps;
        }
        int best = 0;
        for (int i = 0; i < maxFragWindow; i++) {
            int contigIdx = contigStart + (i * seqDir);
            int fragmentIdx = seqStart + (contigDir * i);
            byte consensusChar = consensus[contigIdx];
            byte fragmentChar = getBase(fragment, rc, fragmentIdx);
            if (fragmentIsRC) {
                fragmentChar = SequenceEdits.complement[fragmentChar];
            }
            // A column where both sides are gaps adds no match. The window widens instead, but
            // never past mismatchTally.
            if (fragmentChar == '-' && consensusChar == '-') {
                if (maxFragWindow < mismatchTally) {
                    // a gap on both sides is skipped and the window widened
                    maxFragWindow++;
                }
            } else {
                boolean isMatch = fragmentChar == consensusChar;
                if (isMatch) {
                    matches++;
                } else {
                    // A mismatch involving a gap on one side branches into alternative alignments
                    // that skip it, each spending one from the gap budget. The deepest recursion
                    // is bounded by maxGaps.
                    if (total > 0) {
                        if (consensusChar == '-') {
                            total--;
                            if (contigRootIsA) {
                                // This branch skips only the consensus gap and keeps the fragment
                                // position; the branch below it advances both.
                                best = Math.max(best, matches + scoreAlignment(consensus, fragment, rc, contigIdx + seqDir, fragmentIdx, fragmentIsRC, contigDir, seqDir, maxFragWindow - i, mismatchTally - i - 1, contigRootIsA, total));
                            }
                            best = Math.max(best, matches + scoreAlignment(consensus, fragment, rc, contigIdx + seqDir, fragmentIdx + contigDir, fragmentIsRC, contigDir, seqDir, maxFragWindow - i, mismatchTally - i - 1, contigRootIsA, total));
                        } else if (fragmentChar == '-') {
                            total--;
                            if (contigRootIsA) {
                                best = Math.max(best, matches + scoreAlignment(consensus, fragment, rc, contigIdx, fragmentIdx + contigDir, fragmentIsRC, contigDir, seqDir, maxFragWindow - i, mismatchTally - i - 1, contigRootIsA, total));
                            }
                            best = Math.max(best, matches + scoreAlignment(consensus, fragment, rc, contigIdx + seqDir, fragmentIdx + contigDir, fragmentIsRC, contigDir, seqDir, maxFragWindow - i, mismatchTally - i - 1, contigRootIsA, total));
                        }
                    }
                }
            }
        }
        // The result is the better of the straight alignment and any branch. Each branch's score
        // already includes the matches counted before it.
        if (best > matches) {
            matches = best;
        }
        return matches;
    }
}
