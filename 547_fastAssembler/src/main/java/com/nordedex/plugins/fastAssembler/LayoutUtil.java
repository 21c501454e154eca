package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArrays;

import java.util.Arrays;

import unnamed.Timing;

class LayoutUtil {


    static void ensureReadCapacity(Contig contig, int newSize) {
        if (contig.reads.length < newSize) {
            // Grows by half again plus one to keep reallocations rare, but never beyond maxReads;
            // if newSize already exceeds maxReads, the array may still end up smaller than
            // requested.
            newSize = newSize * 3 / 2 + 1;
            if (newSize > contig.maxReads) {
                newSize = contig.maxReads;
            }
            AssemblyRead[] newArray = new AssemblyRead[newSize];
            // Only the first readCount slots hold reads, so only those are copied.
            System.arraycopy(contig.reads, 0, newArray, 0, contig.readCount);
            contig.reads = newArray;
        }
    }


    /**
     * Count disagreements of each read with the consensus and throw if there are more than maxMismatches.
     *
     * @param valueToLog when throwing an error log this value.
     */
    public static void checkDisagreements(Contig contig, AssemblyContext context, int valueToLog) {
        for (int j = 0; j < contig.readCount; j++) {
            AssemblyRead read = contig.reads[j];
            int mismatchCount = 0;
            for (int i = read.getStart(); i < read.getEnd(); i++) {
                char sb = (char) read.getBase(context.nameIndex.lookup(read.name), i);
                char b = (char) contig.bases[i - contig.offset];
                // Gaps on either side are not counted as disagreements; only two differing non-gap
                // bases are.
                if (sb != b && sb != '-' && b != '-') {
                    mismatchCount++;
                }
            }
            if (mismatchCount > Contig.maxMismatches) {
                // The contig is dumped only when its depth is under 1000, which keeps diagnostic
                // output bounded; the exception is thrown either way.
                if (contig.depth() < 1000) {
                    ContigEditor.dumpContig(contig, "Sequence " + read.name + " has too many disagreements " + mismatchCount, context);
                }
                throw new IllegalStateException("When adding to contig " + contig.id + " with valueToLog=" + valueToLog + " mismatchCount=" + mismatchCount);
            }
        }
    }

    /**
     * Rebuild the consensus and check that it and the counts are the same as before.
     */
    public static void verifyConsensus(Contig contig, AssemblyContext context) {
        String before = consensusString(contig);
        boolean hasCounts = contig.hasCounts;
        // Counts are copied before the rebuild because the rebuild overwrites the contig's arrays
        // in place.
        int[] consensusA = hasCounts ? IntArrays.copyOf(contig.countA, contig.countA.length) : null;
        int[] consensusC = hasCounts ? IntArrays.copyOf(contig.countC, contig.countC.length) : null;
        int[] consensusG = hasCounts ? IntArrays.copyOf(contig.countG, contig.countG.length) : null;
        int[] consensusT = hasCounts ? IntArrays.copyOf(contig.countT, contig.countT.length) : null;
        int[] consensusGaps = hasCounts ? IntArrays.copyOf(contig.countGap, contig.countGap.length) : null;
        int[] consensusTotal = hasCounts ? IntArrays.copyOf(contig.countTotal, contig.countTotal.length) : null;
        contig.rebuild(context, contig.start, contig.end, false, false, false);
        String after = consensusString(contig);
        if (!before.equals(after)) {
            ContigEditor.dumpContig(contig, "x", context);
            ContigEditor.printDiff(after, before);
            // Mismatches are reported only when assertions are enabled; otherwise they are logged
            // and execution continues.
            assert false;
        }
        if (hasCounts) {
            checkCounts("consensusA", contig.countA, consensusA, contig, context);
            checkCounts("consensusC", contig.countC, consensusC, contig, context);
            checkCounts("consensusG", contig.countG, consensusG, contig, context);
            checkCounts("consensusT", contig.countT, consensusT, contig, context);
            checkCounts("consensusGaps", contig.countGap, consensusGaps, contig, context);
            checkCounts("consensusTotal", contig.countTotal, consensusTotal, contig, context);
        }
    }

    static private void checkCounts(String data, int[] expected, int[] actual, Contig contig, AssemblyContext context) {
        if (!Arrays.equals(expected, actual)) {
            Timing.log("For " + data);
            Timing.log("Expect: " + Arrays.toString(expected));
            Timing.log("Actual: " + Arrays.toString(actual));
            ContigEditor.dumpContig(contig, data, context);
            assert false;
        }
    }

    static void shiftLeft(AssemblyContext context, Contig contig, int start, int end, int distance) {
        if (distance == 0) {
            return;
        }
        ensureWindow(contig, context);
        // Walks left to right so that, when moving toward lower columns, each source base is read
        // before it is overwritten.
        for (int i = start; i <= end; i++) {
            ContigEditor.copyBase(context, contig, i, contig, i - distance, false);
        }
    }

    static void shiftRight(AssemblyContext context, Contig contig, int start, int end, int distance) {
        if (distance == 0) {
            return;
        }
        ensureWindow(contig, context);
        // Walks right to left so that, when moving toward higher columns, overlapping source bases
        // are not overwritten before they are read.
        for (int i = end; i >= start; i--) {
            ContigEditor.copyBase(context, contig, i, contig, i + distance, false);
        }
    }

    static void ensureWindow(Contig contig, AssemblyContext context) {
        // The bases array covers columns offset .. offset+bases.length-1; it is reallocated only
        // when start or end falls outside that window.
        if (contig.bases == null || contig.start < contig.offset || contig.end > contig.offset + contig.bases.length - 1) {
            if (contig.bases != null) {
                // The old arrays are subtracted from the size tracker before the new ones are
                // added, so the tracked totals stay equal to what is allocated.
                context.sizeTracker.addBases(-contig.bases.length);
                if (contig.hasCounts) {
                    context.sizeTracker.addCounts(-contig.bases.length);
                }
            }
            int newSize = contig.end - contig.start + 1;
            // leave a quarter of the length free on each side
            int rim = newSize / 4;
            newSize += rim * 2;
            boolean hasCounts = contig.hasCounts;
            byte[] newBase = new byte[newSize];
            int[] newCountA = hasCounts ? new int[newSize] : null;
            int[] newCountC = hasCounts ? new int[newSize] : null;
            int[] newCountG = hasCounts ? new int[newSize] : null;
            int[] newCountT = hasCounts ? new int[newSize] : null;
            int[] newCountGap = hasCounts ? new int[newSize] : null;
            // countTotal is always allocated, even without counts, so later code can index it
            // whatever hasCounts is.
            int[] newCountTotal = new int[newSize];
            int newOffset = contig.start - rim;
            if (contig.bases != null) {
                // Index shift from the old window to the new one; when negative, the old window
                // began left of the new one and its leading part is dropped.
                int srcOffset = contig.offset - newOffset;
                int srcStart = 0;
                int srcLength = contig.bases.length;
                if (srcOffset < 0) {
                    srcStart = -srcOffset;
                    srcLength -= srcStart;
                    srcOffset = 0;
                }
                // Trims the copy so that it never runs past the end of the new array when the old
                // window extends beyond the new one on the right.
                if (srcLength > newSize - srcOffset) {
                    srcLength = newSize - srcOffset;
                }
                System.arraycopy(contig.bases, srcStart, newBase, srcOffset, srcLength);
                if (hasCounts) {
                    System.arraycopy(contig.countA, srcStart, newCountA, srcOffset, srcLength);
                    System.arraycopy(contig.countC, srcStart, newCountC, srcOffset, srcLength);
                    System.arraycopy(contig.countG, srcStart, newCountG, srcOffset, srcLength);
                    System.arraycopy(contig.countT, srcStart, newCountT, srcOffset, srcLength);
                    System.arraycopy(contig.countGap, srcStart, newCountGap, srcOffset, srcLength);
                }
                if (newCountTotal != null) {
                    System.arraycopy(contig.countTotal, srcStart, newCountTotal, srcOffset, srcLength);
                }
            }
            contig.bases = newBase;
            context.sizeTracker.addBases(contig.bases.length);
            if (contig.hasCounts) {
                context.sizeTracker.addCounts(contig.bases.length);
            }
            if (hasCounts) {
                contig.countA = newCountA;
                contig.countC = newCountC;
                contig.countG = newCountG;
                contig.countT = newCountT;
                contig.countGap = newCountGap;
            }
            contig.countTotal = newCountTotal;
            contig.offset = newOffset;
        }
    }

    static void removeColumn(Contig contig, int position) {
        int src = position - contig.offset + 1;
        int dst = position - contig.offset;
        int length = contig.end - position;
        if (contig.hasCounts) {
            // A column may only be removed when it holds no real bases, that is, when every read
            // has a gap there.
            assert contig.countA[dst] == 0;
            assert contig.countC[dst] == 0;
            assert contig.countG[dst] == 0;
            assert contig.countT[dst] == 0;
            assert contig.countGap[dst] == contig.countTotal[dst];
        }
        shiftArrays(contig, src, dst, length);
        // clears left over value at end of contig
        int target = contig.end - contig.offset;
        contig.bases[target] = 0;
        if (contig.hasCounts) {
            contig.countA[target] = 0;
            contig.countC[target] = 0;
            contig.countG[target] = 0;
            contig.countT[target] = 0;
            contig.countGap[target] = 0;
            contig.countTotal[target] = 0;
        }
        contig.end--;
    }

    private static void shiftArrays(Contig contig, int src, int dst, int length) {
        System.arraycopy(contig.bases, src, contig.bases, dst, length);
        if (contig.hasCounts) {
            System.arraycopy(contig.countA, src, contig.countA, dst, length);
            System.arraycopy(contig.countC, src, contig.countC, dst, length);
            System.arraycopy(contig.countG, src, contig.countG, dst, length);
            System.arraycopy(contig.countT, src, contig.countT, dst, length);
            System.arraycopy(contig.countGap, src, contig.countGap, dst, length);
            System.arraycopy(contig.countTotal, src, contig.countTotal, dst, length);
        }
    }

    /**
     * Copy a range of bases from one contig into another
     *
     * @param context        size tracking
     * @param addTo          where to copy bases (modified)
     * @param addToStart     start column
     * @param length         length of range (number of bases)
     * @param mergeFrom      where to copy bases from
     * @param complement     set if the bases are copied complemented
     * @param leftAligned    take the range from the start of mergeFrom (as oriented) if set, else from its end
     */
    static void copyReads(AssemblyContext context, Contig addTo, int addToStart, int length, Contig mergeFrom, boolean complement, boolean leftAligned) {
        for (int i = 0; i < length; i++) {
            int sourcePosition;
            if (leftAligned) {
                if (complement) {
                    sourcePosition = mergeFrom.end - i;
                } else {
                    sourcePosition = mergeFrom.start + i;
                }
            } else {
                if (complement) {
                    // A right-aligned complemented copy reads from start+length-1 down to start,
                    // which reverses the tail of the oriented contig.
                    sourcePosition = mergeFrom.start + (length - 1) - i;
                } else {
                    // Example: end 50 and length 5 read columns 46..50 in order.
                    sourcePosition = mergeFrom.end - (length - 1) + i;
                }
            }
            ContigEditor.copyBase(context, mergeFrom, sourcePosition, addTo, addToStart + i, complement);
        }
    }

    /**
     * Copy a range of bases from one contig into another
     *
     * @param context
     * @param addTo          where to copy bases (modified)
     * @param copyFrom       where to copy bases from
     * @param length         length of range (number of bases)
     * @param copyFromStart  start column in copyFrom contig
     * @param addToStart     start column in addTo contig
     * @param complement     set if the bases are copied complemented
     */
    public static void copyBases(AssemblyContext context, Contig addTo, Contig copyFrom, int copyFromStart, int addToStart, int length, boolean complement) {
        // Only contigs that keep per-column counts may receive bases this way.
        if (!addTo.hasCounts) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < length; i++) {
            // When complemented, the source is walked backwards from copyFromStart.
            ContigEditor.copyBaseReversed(context, copyFrom, complement ? copyFromStart - i : copyFromStart + i, addTo, addToStart + i, complement);
        }
    }

    /**
     * Build string representation of consensus.
     *
     * @param contig
     * @return string consensus
     */
    public static String consensusString(Contig contig) {
        int length = contig.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append((char) contig.bases[i + contig.baseOffset()]);
        }
        return StringUtilities.extract(builder);
    }

    /**
     * Encode counts as digits 0..9, then a letter per further ten, and '+' above 269.
     *
     * @param contig
     * @param countDepth
     * @return encoded counts
     */
    public static String encodeCounts(Contig contig, int[] countDepth) {
        int length = contig.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int count = countDepth[i + contig.baseOffset()];
            char c;
            if (count > 9) {
                if (count > 269) {
                    c = '+';
                } else {
                    // Example: counts 10..19 map to 'A', 20..29 to 'B', and 260..269 to 'Z'.
                    c = (char) ('A' + ((count - 10) / 10));
                }
            } else {
                c = (char) ('0' + count);
            }
            builder.append(c);
        }
        return StringUtilities.extract(builder);
    }

    /**
     * A full validation of a contig.
     *
     * @param contig
     * @param context
     * @param valueToLog
     */
    static void validate(Contig contig, AssemblyContext context, int valueToLog) {
        // Rebuilding the whole consensus is costly, so it is checked only for contigs up to
        // checkLengthLimit.
        if (contig.length() <= Contig.checkLengthLimit) {
            verifyConsensus(contig, context);
        }
        // A negative maxMismatches disables the disagreement check.
        if (Contig.maxMismatches >= 0) {
            checkDisagreements(contig, context, valueToLog);
        }
        checkReference(contig, valueToLog);
    }

    private static void checkReference(Contig contig, int valueToLog) {
        String reference = Contig.referenceSequence;
        if (reference == null) {
            return;
        }
        String consensus = consensusString(contig);
        // The consensus may lie on either strand of the reference; it fails only if neither it nor
        // its reverse complement occurs there.
        if (reference.indexOf(consensus) < 0) {
            if (reference.indexOf(SequenceUtilities.reverseComplement(consensus).toString()) >= 0) {
                return;
            } else {
                throw new IllegalStateException("Contig consensus is not a sub sequence of expected reference sequence " + valueToLog);
            }
        }
    }

    /**
     * Return true if a read matches the consensus.
     *
     * @param contig
     * @param sequence    read sequence
     * @param element     read sequence elements (instead of sequence)
     * @param contigIndex index in contig
     * @param readIndex   index in read
     * @param complement  search complement
     * @return true if a read matches the consensus
     */
    static boolean basesMatch(Contig contig, ImmutableSequence sequence, byte[] element, int contigIndex, int readIndex, boolean complement) {
        int a = contig.bases[contigIndex];
        int b = baseAt(sequence, element, readIndex);
        if (complement) {
            // The read base is complemented, not reversed; the caller supplies the index direction
            // through its deltas.
            b = ContigEditor.COMPLEMENT[b];
        }
        return b == a;
    }

    /**
     * Get base at position in a read.
     *
     * @param sequence    the read, or null
     * @param element     the read's bases, used when sequence is null
     * @param position    position in read
     * @return base value
     */
    static byte baseAt(ImmutableSequence sequence, byte[] element, int position) {
        if (sequence != null) {
            return (byte)sequence.charAtIgnoringEndGaps(position);
        } else {
            return element[position];
        }
    }

    /**
     * Count the number of matches in a read.
     *
     * @param contig
     * @param sequence    read sequence
     * @param element     read sequence elements (instead of sequence)
     * @param contigIndex index in contig
     * @param readIndex   index in read
     * @param complement  search complement
     * @param deltaRead   step position in read
     * @param deltaContig step position in contig
     * @param length      length of read
     * @return number of matches with the consensus
     */
    static int countMatches(Contig contig, ImmutableSequence sequence, byte[] element, int contigIndex, int readIndex, boolean complement, int deltaRead, int deltaContig, int length) {
        int count = 0;
        for (int i = 0; i < length; i++) {
            // deltaRead and deltaContig may differ in sign, which lets a reversed read be compared
            // against the forward consensus.
            if (basesMatch(contig, sequence, element, contigIndex + i * deltaContig, readIndex + deltaRead * i, complement)) {
                count++;
            }
        }
        return count;
    }

}
