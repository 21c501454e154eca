package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.a.a;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Static helpers for reads, contig columns and debug logging.
 */
class R {
    public static final byte[] COMPLEMENT = new byte[256];
    public static boolean disabledFlag;
    public static boolean enabledFlag;

    static {
        for (int c = 0; c < 256; c++)
            COMPLEMENT[c] = (byte) c;
        COMPLEMENT['A'] = 'T';
        COMPLEMENT['T'] = 'A';
        COMPLEMENT['U'] = 'A';
        COMPLEMENT['G'] = 'C';
        COMPLEMENT['C'] = 'G';
        COMPLEMENT['a'] = 't';
        COMPLEMENT['t'] = 'a';
        COMPLEMENT['u'] = 'a';
        COMPLEMENT['g'] = 'c';
        COMPLEMENT['c'] = 'g';
        disabledFlag = false;
        enabledFlag = true;
    }

    public static void adjustBlastHit(AssemblyContext context, AssemblyRead hitSequence, AssemblyRead otherSequence, boolean reverse, int offset, a hitSequenceGaps, a otherGaps) {
        CharSequence hitText = new ByteBackedCharSequence(context.blast.a(hitSequence.sequenceIndex));
        CharSequence otherText = new ByteBackedCharSequence(context.blast.a(otherSequence.sequenceIndex));

        boolean complement = reverse;
        if (otherSequence.reversed)
            complement = !complement;

        if (hitSequence.reversed)
            hitText = SequenceUtilities.reverseComplement(hitText);
        if (complement)
            otherText = SequenceUtilities.reverseComplement(otherText);

        hitText = hitSequenceGaps.a(hitText);
        otherText = otherGaps.a(otherText);

        // now add leading/trailing gaps according to hit
        if (offset > 0)
            otherText = SequenceCharSequence.withTerminalGaps(offset, otherText, 0);
        else
            hitText = SequenceCharSequence.withTerminalGaps(-offset, hitText, 0);

        b.a("Adjusted Blast Hit=" + hitText);
        b.a("Adjusted Blast Hit=" + otherText);
    }


    public static boolean isStrandFlipped(AssemblyRead startSequence, AssemblyRead endSequence, boolean reverse, ContigBlastResult hit) {
        boolean complement = false;

        complement = hit.isReverseHit;
        if (startSequence.reversed)
            complement = !complement;

        if (!reverse && hit.isReverseHit)
            complement = !complement;

        return complement;
    }

    public static int computeOffset(AssemblyRead startSequence, AssemblyRead endRead, boolean reverse, boolean before, a startGaps, ContigBlastResult hit) {
        AssemblyRead hitSequence = reverse ? startSequence : endRead;
        AssemblyRead otherSequence = reverse ? endRead : startSequence;

        int result;
        if (isStrandFlipped(startSequence, endRead, reverse, hit)) {
            if (before)
                result = hitSequence.getRelativePosition(otherSequence, hit);
            else
                result = -hitSequence.getHitOffset(hit);
        } else {
            if (before)
                result = hitSequence.getHitOffset(hit);
            else
                result = -hitSequence.getRelativePosition(otherSequence, hit);
        }
        if (!reverse)
            result = -result;

        if (startGaps.c() > 0) {
            if (before && (result > 0))
                result += startGaps.a(0, result);
            if (!before && (result < 0)) {
                int offset = startSequence.getOffset();
                result -= startGaps.a(offset + result, offset - 1);
            }
        }
        return result;
    }

    public static int maxExtent(AssemblyRead startSequence, AssemblyRead endRead, boolean reverse, ContigBlastResult hit) {
        int result = computeOffset(startSequence, endRead, reverse, true, startSequence.gappedSequence, hit);
        int start = startSequence.getStart();
        if (result > 0)
            start += result;
        return start;
    }

    public static int minExtent(AssemblyRead startSequence, AssemblyRead endRead, boolean reverse, ContigBlastResult hit) {
        int result = computeOffset(startSequence, endRead, reverse, false, startSequence.gappedSequence, hit);
        int end = startSequence.getEnd();
        if (result < 0)
            end += result;  // result is < 0 so this reduces the end.
        return end;
    }

    public static void logDifferences(String expect, String got) {
        if (!expect.equals(got)) {
            StringBuilder diff = new StringBuilder();
            int firstDiff = -1;
            for (int i = 0; i < Math.min(expect.length(), got.length()); i++) {
                if (expect.charAt(i) != got.charAt(i)) {
                    diff.append("*");
                    if (firstDiff == -1)
                        firstDiff = i;
                } else
                    diff.append(" ");
            }
            b.a("First diff at " + firstDiff);
            b.a("expct:" + truncate(expect, 1000));
            b.a("got:  " + truncate(got, 1000));
            b.a("diff: " + truncate(diff.toString(), 1000));
            if (firstDiff > 100) {
                b.a("...:" + truncate(expect.substring(firstDiff - 10), 1000));
                b.a("...:" + truncate(got.substring(firstDiff - 10), 1000));
                b.a("...:" + truncate(diff.substring(firstDiff - 10), 1000));
            }
        }
    }

    public static String truncate(String s, int maxLen) {
        if (s.length() > maxLen)
            s = s.substring(0, maxLen) + "...";
        return s;
    }

    static int countLeadingGaps(ImmutableSequence seq, byte[] bytes, int start, int dir, int len) {
        int count = 0;

        int offset = start;
        int off2 = 0;
        if (bytes != null) {
            while (off2 < len && bytes[offset] == (byte) '-') {
                count++;
                off2++;
                offset += dir;
            }
        } else {
            while (off2 < len && seq.isGap(offset)) {
                count++;
                off2++;
                offset += dir;
            }
        }
        return count;
    }

    static void checkConflict(FastDeNovoAssemblyContig contig, AssemblyContext context, AssemblyRead existing, AssemblyRead newRead, int minExtent, int maxExtent, boolean newIsSmallHit, boolean checkContig, ContigBlastResult hit) throws DocumentOperationException {
        if (context.isKeepGaps()) {
            int rightMaxVerify = Math.max(newRead.getStart(), existing.getStart());
            int rightMinVerify = Math.min(newRead.getEnd(), existing.getEnd());
            int sameCount = 0, differentCount = 0;
            int seq0Index = existing.sequenceIndex;
            int seq1Index = newRead.sequenceIndex;
            byte[] seq0Bytes = context.blast.a(seq0Index);
            byte[] seq1Bytes = context.blast.a(seq1Index);
            for (int i = rightMaxVerify; i <= rightMinVerify; i++) {
                byte c0 = existing.readNucleotide(seq0Bytes, i);
                byte c1 = newRead.readNucleotide(seq1Bytes, i);
                if (c0 == c1 || isNotNucleotide(c0) || isNotNucleotide(c1))
                    sameCount++;
                else
                    differentCount++;
            }
            if ((differentCount > sameCount) && (differentCount > 5)) {
                StringBuilder s1 = new StringBuilder();
                StringBuilder s2 = new StringBuilder();
                for (int i = rightMaxVerify; i <= rightMinVerify; i++) {
                    byte c0 = existing.readNucleotide(seq0Bytes, i);
                    byte c1 = newRead.readNucleotide(seq1Bytes, i);
                    s1.append((char) c0);
                    s2.append((char) c1);
                }

                String message = "When adding contig, sameCount=" + sameCount + " differentCount=" + differentCount +
                        " for existing seq=" + existing.sequenceIndex + " adding " + newRead.sequenceIndex + " s1=" + s1 + " s2=" + s2;

                contig.minPosition = Math.min(contig.minPosition, minExtent);
                contig.maxPosition = Math.max(contig.maxPosition, maxExtent);
                if (checkContig) {
                    contig.evaluateRange(context, contig.minPosition, contig.maxPosition, false, false, 1);
                    logConsensus(contig);
                }
                logRead(context, existing);
                logRead(context, newRead);
                if (newIsSmallHit)
                    existing.recordHit(context, hit);
                else
                    newRead.recordHit(context, hit);
                throw new IllegalStateException(message);
            }
        }
    }

    private static boolean isNotNucleotide(byte c0) {
        return (c0 != 'A') && (c0 != 'C') && (c0 != 'G') && (c0 != 'T') && (c0 != 'U');
    }

    public static void logContig(FastDeNovoAssemblyContig contig, String message, AssemblyContext context) {
        logContigDetail(contig, message, context, true);
        try {
            ContigConsensusUtils.verifyConsensus(contig, context);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void logContigDetail(FastDeNovoAssemblyContig contig, String message, AssemblyContext context, boolean logConsensus) {
        b.a(message +
                " length=" + contig.getLength() +
                " minLH=" + contig.minPosition +
                " maxRH=" + contig.maxPosition +
                " minCons=" + contig.minConsensusPosition +
                " contig=" + contig.revision);
        if (logConsensus)
            logConsensus(contig);
        if (contig.sequenceCount > 100)
            return;
        for (int i = 0; i < contig.sequenceCount; i++) {
            AssemblyRead ai = contig.sequences[i];
            logRead(context, ai);
        }
    }

    static void logConsensus(FastDeNovoAssemblyContig contig) {
        if (contig.countsAllocated) {
            b.a("ConsTot %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.totalCounts)});
            b.a("Cons-A  %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.aCounts)});
            b.a("Cons-C  %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.cCounts)});
            b.a("Cons-G  %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.gCounts)});
            b.a("Cons-T  %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.tCounts)});
            b.a("Cons--  %s", new Object[]{ContigConsensusUtils.getCountString(contig, contig.gapCounts)});
        }
        b.a("Cons    %s", new Object[]{ContigConsensusUtils.getConsensusString(contig)});
    }

    static void logRead(AssemblyContext context, AssemblyRead existing) {
        final AssemblyRead ai = existing;
        b.a("%7d %s", new Object[]{Integer.valueOf(ai.sequenceIndex), ai.getSequence(context)});
    }

    public static void reverseContig(FastDeNovoAssemblyContig contig, AssemblyContext context) throws DocumentOperationException {
        reverseContigInPlace(contig, context, true);
    }

    public static void reverseContigInPlace(FastDeNovoAssemblyContig contig, AssemblyContext context, boolean andVerify) throws DocumentOperationException {
        contig.addCounter = -1;
        for (int k = 0; k < contig.sequenceCount; k++) {
            AssemblyRead read = contig.sequences[k];
            read.start = contig.minPosition + read.getRightOverhang();
            read.checkGaps();
            a reverseComplement = read.gappedSequence.a(read.getOffset());
            read.setGappedSequence(reverseComplement, context);
            read.reversed = !read.reversed;
            read.checkGaps();
        }

        int left = contig.minPosition;
        int right = contig.maxPosition;
        while (left <= right) {
            if (left == right) {
                // the middle column is complemented in place
                R.copyColumn(context, contig, left, contig, left, true);
            } else {
                int leftIndex = left - contig.minConsensusPosition;
                int rightIndex = right - contig.minConsensusPosition;
                byte leftnt = contig.consensus[leftIndex];
                byte rightnt = contig.consensus[rightIndex];
                contig.consensus[leftIndex] = R.COMPLEMENT[rightnt];
                contig.consensus[rightIndex] = R.COMPLEMENT[leftnt];
                if (contig.countsAllocated) {
                    int leftCountA = contig.aCounts[leftIndex];
                    int rightCountA = contig.aCounts[rightIndex];
                    int leftCountC = contig.cCounts[leftIndex];
                    int rightCountC = contig.cCounts[rightIndex];
                    int leftCountG = contig.gCounts[leftIndex];
                    int rightCountG = contig.gCounts[rightIndex];
                    int leftCountT = contig.tCounts[leftIndex];
                    int rightCountT = contig.tCounts[rightIndex];
                    int leftCountGap = contig.gapCounts[leftIndex];
                    int rightCountGap = contig.gapCounts[rightIndex];
                    contig.aCounts[leftIndex] = rightCountT;
                    contig.aCounts[rightIndex] = leftCountT;
                    contig.cCounts[leftIndex] = rightCountG;
                    contig.cCounts[rightIndex] = leftCountG;
                    contig.gCounts[leftIndex] = rightCountC;
                    contig.gCounts[rightIndex] = leftCountC;
                    contig.tCounts[leftIndex] = rightCountA;
                    contig.tCounts[rightIndex] = leftCountA;
                    contig.gapCounts[leftIndex] = rightCountGap;
                    contig.gapCounts[rightIndex] = leftCountGap;
                }
                int leftTotal = contig.totalCounts[leftIndex];
                int rightTotal = contig.totalCounts[rightIndex];
                contig.totalCounts[leftIndex] = rightTotal;
                contig.totalCounts[rightIndex] = leftTotal;
            }
            left++;
            right--;
        }
        ContigConsensusUtils.verifyContig(contig, context, 0, andVerify);
    }

    public static void copyColumn(AssemblyContext context, FastDeNovoAssemblyContig fromContig, int fromPos, FastDeNovoAssemblyContig toContig, int toPos, boolean takeComplement) throws DocumentOperationException {
        if (toContig.countsAllocated && !fromContig.countsAllocated)
            fromContig.allocateArrays(context);

        int toIndex = toPos - toContig.minConsensusPosition;
        int fromIndex = fromPos - fromContig.minConsensusPosition;
        toContig.checkIndex(toIndex);
        if (takeComplement) {
            toContig.consensus[toIndex] = R.COMPLEMENT[fromContig.consensus[fromIndex]];
            if (toContig.countsAllocated) {
                int fromCountT = fromContig.tCounts[fromIndex];
                int fromCountG = fromContig.gCounts[fromIndex];
                int fromCountC = fromContig.cCounts[fromIndex];
                int fromCountA = fromContig.aCounts[fromIndex];
                toContig.aCounts[toIndex] = fromCountT;
                toContig.cCounts[toIndex] = fromCountG;
                toContig.gCounts[toIndex] = fromCountC;
                toContig.tCounts[toIndex] = fromCountA;
            }
        } else {
            toContig.consensus[toIndex] = fromContig.consensus[fromIndex];
            if (toContig.countsAllocated) {
                toContig.aCounts[toIndex] = fromContig.aCounts[fromIndex];
                toContig.cCounts[toIndex] = fromContig.cCounts[fromIndex];
                toContig.gCounts[toIndex] = fromContig.gCounts[fromIndex];
                toContig.tCounts[toIndex] = fromContig.tCounts[fromIndex];
            }
        }
        if (toContig.countsAllocated) {
            toContig.gapCounts[toIndex] = fromContig.gapCounts[fromIndex];
        }
        toContig.totalCounts[toIndex] = fromContig.totalCounts[fromIndex];

        toContig.qualitySum = Math.max(toContig.qualitySum, fromContig.qualitySum);
    }


    public static void addColumn(AssemblyContext context, FastDeNovoAssemblyContig fromContig, int fromPos, FastDeNovoAssemblyContig toContig, int toPos, boolean takeComplement) throws DocumentOperationException {
        if (!toContig.countsAllocated)
            throw new IllegalStateException();
        if (fromContig == toContig)
            throw new IllegalArgumentException();
        if (!fromContig.countsAllocated)
            fromContig.allocateArrays(context);

        int toIndex = toPos - toContig.minConsensusPosition;
        int fromIndex = fromPos - fromContig.minConsensusPosition;
        toContig.checkIndex(toIndex);
        if (takeComplement) {
            int fromCountT = fromContig.tCounts[fromIndex];
            int fromCountG = fromContig.gCounts[fromIndex];
            int fromCountC = fromContig.cCounts[fromIndex];
            int fromCountA = fromContig.aCounts[fromIndex];
            toContig.aCounts[toIndex] += fromCountT;
            toContig.cCounts[toIndex] += fromCountG;
            toContig.gCounts[toIndex] += fromCountC;
            toContig.tCounts[toIndex] += fromCountA;
        } else {
            toContig.aCounts[toIndex] += fromContig.aCounts[fromIndex];
            toContig.cCounts[toIndex] += fromContig.cCounts[fromIndex];
            toContig.gCounts[toIndex] += fromContig.gCounts[fromIndex];
            toContig.tCounts[toIndex] += fromContig.tCounts[fromIndex];
        }
        toContig.gapCounts[toIndex] += fromContig.gapCounts[fromIndex];
        toContig.totalCounts[toIndex] += fromContig.totalCounts[fromIndex];
        ContigConsensus.consensusAt(toContig, toPos);
    }

}
