/*
 * Holds the shared state of one assembly run: the reads, the growing list of contigs, option
 * values, statistics and per-read arrays for repeat lengths and scores. The methods joinReads,
 * newContig and newContigFromReads each give a new contig a revision equal to the list size, then
 * add it through linkContig, so a contig's revision is its list index. removeContig keeps that
 * rule by moving the last contig into the freed slot. The documents and sortedHits fields are
 * never set here, so callers must assign them before getDocument, scoreFor or removeHit run.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.aC;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

class AssemblyContext {

    /**
     * The position of each contig in this list equals its revision field.
     */
    List<FastDeNovoAssemblyContig> contigs;
    private final int sequenceCount;
    public GeneiousBlast blast;
    public final int blastMode;
    public final OverlapCache memoryPool;
    public AssemblyRead[] reads;
    public boolean keepGaps = true;
    public List<NucleotideSequenceDocument> documents;
    public boolean filterEnabled = true;
    public int repeatCount = 0;
    public AssemblyStats statistics;
    public ConsensusBuilder consensusBuilder;
    public static boolean trackRepeats = true;
    /**
     * 127 + 128 = 255, the largest value one unsigned byte can hold, which is how repeatLengths
     * stores each entry.
     */
    public static int maxRepeatLength = Byte.MAX_VALUE + -Byte.MIN_VALUE;   //255
    private byte[] repeatLengths;
    private int[] readScores = null;
    private int minOverlap;
    private int maxOverlap;
    private final boolean keepAll;
    public final int maxGaps;
    private final int minIdentityPercent;
    private final int minIdentityPercentRight;
    public final boolean trimEnds;
    public final boolean useBlastHits;
    public final int gapPenalty;
    public boolean finished = false;
    public int threshold = 3;
    public final aC recentSeen = new aC(100);
    public int bestScore = Integer.MAX_VALUE;
    public TreeSet<AssemblyRead> sortedHits;
    public final List<List<String>> logLines = ContigConsensus.getForwardReversePairs();
    public final boolean useReverse;
    public final boolean allowReverseComplement;
    public final int pairIndex;
    public final int minLength;

    AssemblyContext(GeneiousBlast blast, AssemblyRead[] reads, int blastMode, boolean useConsensusBuilder, int minOverlap, int maxOverlap, boolean keepAll, int maxGaps, int minIdentityPercent, int minIdentityPercentRight, boolean trimEnds, int gapPenalty, boolean useBlastHits, boolean useReverse, boolean allowReverseComplement, int pairIndex, int minimumLength) throws DocumentOperationException {
        this.trimEnds = trimEnds;
        this.gapPenalty = gapPenalty;
        this.useBlastHits = useBlastHits;
        this.minIdentityPercent = minIdentityPercent;
        this.minIdentityPercentRight = minIdentityPercentRight;
        this.useReverse = useReverse;
        this.allowReverseComplement = allowReverseComplement;
        this.pairIndex = pairIndex;
        this.minLength = minimumLength;
        // A non-negative FastDeNovoAssemblyContig.unsetIndex replaces the maxGaps argument.
        if (FastDeNovoAssemblyContig.unsetIndex >= 0)
            maxGaps = FastDeNovoAssemblyContig.unsetIndex;
        this.maxGaps = maxGaps;
        this.minOverlap = minOverlap;
        this.maxOverlap = maxOverlap;
        this.keepAll = keepAll;
        statistics = new AssemblyStats(reads.length, blast);
        this.blast = blast;
        sequenceCount = reads.length;
        this.blastMode = blastMode;

        // The list is presized to one slot per read, and running out of memory is reported as a
        // DocumentOperationException.
        try {
            contigs = new ArrayList<FastDeNovoAssemblyContig>(sequenceCount);
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error);
        }
        memoryPool = new OverlapCache(sequenceCount, 10000, 1000, 100);
        statistics.memoryPoolBytes = memoryPool.getMemorySize();
        this.reads = reads;
        if (useConsensusBuilder)
            consensusBuilder = new ConsensusBuilder(this);

        // The array exists only if trackRepeats was true at construction; otherwise
        // getRepeatLength returns 0 for every read.
        if (trackRepeats) {
            repeatLengths = new byte[sequenceCount];
            statistics.repeatLengthBytes = sequenceCount;
        }

    }


    /**
     * The score array is allocated on the first call, and its size is recorded as 4 bytes per
     * read. Until then getReadScore returns 0 for every read.
     */
    public void setRepeatScore(int sequenceIndex, int score) throws DocumentOperationException {
        if (readScores == null)
            try {
                readScores = new int[sequenceCount];
                statistics.readScoreBytes = sequenceCount * 4L;
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + ErrorUtilities.f);
            }

        readScores[sequenceIndex] = score;
    }


    /**
     * With filtering off, every read scores 1. Otherwise the read's adjustScore gets its document,
     * the caller's best score and the stored repeat score.
     */
    public int scoreFor(AssemblyRead newMatchSeq, int bestScore) {
        return filterEnabled ?
                newMatchSeq.adjustScore(getDocument(newMatchSeq.sequenceIndex), bestScore, getReadScore(newMatchSeq)) : 1;
    }

    public int getReadScore(AssemblyRead read) {
        return readScores != null ? readScores[read.sequenceIndex] : 0;
    }

    /**
     * An index of -1 means the read has no contig.
     */
    public FastDeNovoAssemblyContig getContig(int index) {
        return index == -1 ? null : contigs.get(index);
    }

    /**
     * The existing read is anchored at position 0 and the new read is placed at the hit's relative
     * position. The existing read's orientation comes from the hit. The contig range is the union
     * of both reads: spans 0–99 and 60–159 give 0–159.
     */
    public boolean joinReads(AssemblyRead existingMatch, AssemblyRead newMatch, ContigBlastResult blastResult) throws DocumentOperationException {
        existingMatch.start = 0;
        newMatch.start = blastResult.relativePosition;
        existingMatch.reversed = blastResult.isReverseHit;
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(existingMatch, newMatch, sequenceCount);
        // The current list size is the index linkContig will append at, so the revision matches
        // the contig's future position.
        contig.revision = contigs.size();
        existingMatch.contig = contig;
        newMatch.contig = contig;
        existingMatch.setGappedSequence(blastResult.bestHitGapsInThisSequence, this);
        existingMatch.checkGaps();
        newMatch.setGappedSequence(blastResult.bestHitGapsInOtherSequence, this);
        newMatch.checkGaps();
        contig.minPosition = Math.min(existingMatch.getStart(), newMatch.getStart());
        contig.maxPosition = Math.max(existingMatch.getEnd(), newMatch.getEnd());
        linkContig(contig);
        return true;
    }

    /**
     * The consensus is evaluated over the range and the arrays are set up before the contig is
     * appended.
     */
    private void linkContig(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        contig.evaluateRange(this, contig.minPosition, contig.maxPosition, ContigConsensus.defaultEnabled, false, 1);
        contig.allocateWhenReached(contig.sequenceCount, this);
        contigs.add(contig);
    }

    /**
     * A lone read starts a forward contig at position 0 with an empty gap set.
     */
    public FastDeNovoAssemblyContig newContig(AssemblyRead newMatch) throws DocumentOperationException {
        newMatch.start = 0;
        newMatch.reversed = false;
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(newMatch, sequenceCount);
        contig.revision = contigs.size();
        newMatch.contig = contig;
        newMatch.setGappedSequence(com.nordedex.geneious.common.a.a.a, this);
        contig.minPosition = newMatch.getStart();
        contig.maxPosition = newMatch.getEnd();
        linkContig(contig);
        return contig;
    }


    /**
     * The reads' positions and orientations are taken as they are; nothing here resets them.
     */
    public FastDeNovoAssemblyContig newContigFromReads(List<AssemblyRead> result) throws DocumentOperationException {
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(result, sequenceCount);
        contig.revision = contigs.size();
        linkContig(contig);
        return contig;
    }


    /**
     * The statistics are reduced first, then the contig is removed by swapping in the last one.
     * With 5 contigs, removing revision 1 moves the contig at index 4 to index 1, renumbers it 1
     * and shrinks the list to 4. Any saved revision of the moved contig is then out of date.
     */
    public void removeContig(int contigRevision) {
        FastDeNovoAssemblyContig ci = contigs.get(contigRevision);
        statistics.addContig(-1, ci.isCircular());
        statistics.addConsensusBytes(-ci.consensus.length);
        if (ci.countsAllocated) {
            statistics.addCountedContig(-1);
            statistics.addCountBytes(-ci.consensus.length);
        }
        int topOfStack = contigs.size() - 1;
        if (contigRevision < topOfStack) {
            FastDeNovoAssemblyContig ci2 = contigs.get(topOfStack);
            ci2.revision = contigRevision;
            contigs.set(contigRevision, ci2);
        }
        contigs.remove(topOfStack);

    }


    public NucleotideSequenceDocument getDocument(int sequenceIndex) {
        return documents.get(sequenceIndex);
    }

    /**
     * Values from 128 to 255 are stored as negative bytes. For example, 200 is kept as -56.
     */
    public void setRepeatLength(int index, int repeatLength) {
        if (repeatLength > maxRepeatLength)
            throw new IllegalArgumentException("repeat length too big for sequence " + index + " got " + repeatLength);
        repeatLengths[index] = (byte) repeatLength;
    }

    /**
     * Negative bytes are mapped back by adding 256, so -56 reads as 200.
     */
    public int getRepeatLength(int index) {
        if (repeatLengths == null)
            return 0;
        int r = repeatLengths[index];
        return r < 0 ? (r + 256) : r;
    }

    public int getMinOverlap() {
        return minOverlap;
    }

    public int getMaxOverlap() {
        return maxOverlap;
    }

    /**
     * Returns the keepAll constructor option. The public keepGaps field is separate and is the one
     * markUsed checks.
     */
    public boolean isKeepGaps() {
        return keepAll;
    }

    /**
     * Integer percentage of the overlap, capped at 100. For example, an overlap of 150 at 80%
     * gives 120, which is capped to 100. An overlap of 3 at 20% rounds to 0 and is raised to 1.
     * The skipCollisionChecks flag forces 0.
     */
    public int minIdentityFor(int overlapLength) {
        int result = Math.min(100, (overlapLength * minIdentityPercent) / 100);
        if ((result == 0) && (minIdentityPercent > 0))
            result = 1;
        if (FastDeNovoAssemblyContig.skipCollisionChecks)
            result = 0;
        return result;
    }

    /**
     * Same calculation with the right-hand percentage, but without the skipCollisionChecks
     * override.
     */
    public int minIdentityRightFor(int overlapLength) {
        int result = Math.min(100, (overlapLength * minIdentityPercentRight) / 100);
        if ((result == 0) && (minIdentityPercentRight > 0))
            result = 1;
        return result;
    }


    /**
     * Acts only once until needsRecompute is cleared. It records the read in recentSeen, flags the
     * read and, when keepGaps is on and a mate exists, flags the mate too.
     */
    public void markUsed(AssemblyRead seq) throws DocumentOperationException {
        if (!seq.needsRecompute) {
            try {
                recentSeen.b(seq.sequenceIndex);
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            seq.needsRecompute = true;
            if ((seq.mateIndex >= 0) && keepGaps)
                reads[seq.mateIndex].needsRecompute = true;
        }
    }



    /**
     * Does nothing in this class.
     */
    public void awaitContig(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
    }


    /**
     * A strong hit also uses up one of the remaining paired hits, and a negative count throws. The
     * read then leaves sortedHits and its blast result is cleared.
     */
    public void removeHit(AssemblyRead startSeq) {
        if (startSeq.bestHit != null) {
            if (startSeq.isStrongHit()) {
                statistics.pairedHitsLeft--;
                if (statistics.pairedHitsLeft < 0)
                    throw new IllegalStateException("statistics.pairedHitsLeft=" + statistics.pairedHitsLeft);
            }
            sortedHits.remove(startSeq);
            startSeq.setBlastResult(null, this, false);
        }

    }

    /**
     * Integer.MAX_VALUE means no best score has been recorded yet.
     */
    public boolean hasBestScore() {
        return bestScore < Integer.MAX_VALUE;
    }


}
