/*
 * Holds the state shared across one assembly run: the input reads, the growing list of contigs,
 * per-read scores and repeat lengths, overlap and percentage limits, and the statistics counters.
 * A contig is built from a single read, a linked pair or a list of reads. Its contigIndex is set
 * to its position in contigs, and removal keeps those positions dense by swapping. Score and
 * repeat arrays are sized by the read count. The constructor leaves sequences and activeReads
 * unset, so they must be assigned before scoreRead, sequenceAt or removeRead is called.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.MemoryMessages;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.GrowableIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import unnamed.BlastOutput;
import unnamed.GapList;

class AssemblyState {

    /**
     * Each contig's contigIndex equals its position in this list; removeContig keeps that true
     * after a removal.
     */
    List<Contig> contigs;
    private final int readCount;
    public BlastOutput scoreParams;
    public final int maxDistance;
    public final OverlapCache memoryPool;
    public ContigRead[] reads;
    public boolean markReads = true;
    public List<NucleotideSequenceDocument> sequences;
    public boolean scoreEnabled = true;
    public int pendingCount = 0;
    public AssemblyStatistics stats;
    public RepeatTracker tracker;
    /**
     * Checked only in the constructor, so changing it affects only states built afterwards.
     */
    public static boolean trackRepeats = true;
    /**
     * Upper bound for setRepeatLength, because each length is stored in one byte.
     */
    public static int maxRepeatLength = 255;
    private byte[] repeatLengths;
    private int[] readScores = null;
    private int minOverlap;
    private int maxOverlap;
    private final boolean circular;
    public final int maxGap;
    private final int minPercent;
    private final int maxPercent;
    public final boolean allowGaps;
    public final boolean keepUnassembled;
    public final boolean trimEnds;
    public final boolean strictMode;
    public final int limit;
    public boolean finished = false;
    /**
     * Collects the sequence index of each read passed to markUsed, once per read while its skipped
     * flag stays set.
     */
    public final GrowableIntArray cache = new GrowableIntArray(100);
    /**
     * Integer.MAX_VALUE means no cutoff has been set; hasCutoff tests against it.
     */
    public int cutoff = Integer.MAX_VALUE;
    public TreeSet<ContigRead> activeReads;

    AssemblyState(BlastOutput scoreParams, ContigRead[] reads, int maxDistance, boolean useTracker, int minOverlap, int maxOverlap, boolean circular, int _maxGap, int minPercent, int maxPercent, boolean trimEnds, int limit, boolean strictMode, boolean allowGaps, boolean keepUnassembled) throws DocumentOperationException {
        this.trimEnds = trimEnds;
        this.limit = limit;

        this.strictMode = strictMode;
        this.minPercent = minPercent;
        this.maxPercent = maxPercent;
        this.allowGaps = allowGaps;
        this.keepUnassembled = keepUnassembled;
        // A non-negative Contig.maxSequences replaces the maxGap argument.
        if (Contig.maxSequences >= 0) {
            _maxGap = Contig.maxSequences;
        }
        this.maxGap = _maxGap;
        this.minOverlap = minOverlap;
        this.maxOverlap = maxOverlap;
        this.circular = circular;
        stats = new AssemblyStatistics(reads.length, scoreParams);
        this.scoreParams = scoreParams;
        this.readCount = reads.length;
        this.maxDistance = maxDistance;
        this.contigs = new ArrayList<Contig>(this.readCount);
        this.memoryPool = new OverlapCache(this.readCount, 10000, 1000, 100);
        // Records the pool's estimated size in bytes in the statistics.
        this.stats.overlappingSequences = this.memoryPool.estimateBytes();
        this.reads = reads;
        if (useTracker) this.tracker = new RepeatTracker(this);
        if (trackRepeats) {
            // One byte per read; the statistic records that byte count.
            this.repeatLengths = new byte[this.readCount];
            this.stats.internalRepeat = this.readCount;
        }
        
    }

    /**
     * Allocates the score array on the first call only, one int per read, and records 4 bytes per
     * read in stats.leadingTrim. Running out of memory there becomes a DocumentOperationException
     * carrying the memory hint.
     */
    public void setReadScore(int index, int score) throws DocumentOperationException {
        if (readScores == null) {
            try {
                readScores = new int[readCount];
                stats.leadingTrim = 4L * readCount;
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + MemoryMessages.OUT_OF_MEMORY_HINT);
            }
        }
        readScores[index] = score;
    }

    public int scoreRead(ContigRead read, int index) {
        // With scoring disabled every position scores 1, regardless of read quality.
        if (!scoreEnabled) return 1;
        // Passes the read's source document and its stored score to the read's own quality lookup.
        return read.getQualityAt(sequenceAt(read.sequenceIndex), index, readScore(read));
    }

    public int readScore(ContigRead read) {
        // Gives 0 for every read until setReadScore has been called at least once.
        return readScores != null ? readScores[read.sequenceIndex] : 0;
    }
    
    public Contig contigAt(int index) {
        // An index of -1 stands for no contig.
        if (index == -1) return null;
        else return contigs.get(index);
    }

    /**
     * Builds a two-read contig from an alignment hit. read1 is anchored at 0 and read2 sits at the
     * hit's relative offset. Each read gets its side's gap list and then checks it. The contig
     * span is the smallest start and largest end of the two reads, so read1 over 0–100 and read2
     * over 40–140 give 0–140. Always returns true.
     */
    public boolean linkReads(ContigRead read1, ContigRead read2, ContigBlastResult result) throws DocumentOperationException {
        read1.start = 0;
        read2.start = result.relativeOffset;

        read1.reversed = result.isReverseHit;
        Contig contig = new Contig(read1, read2, readCount);
        // Set before addContig appends, so the index equals the position the contig will take.
        contig.contigIndex = contigs.size();
        read1.contig = contig;
        read2.contig = contig;
        read1.setGaps(result.gapsInThisSequence, this);
        read1.checkGaps();
        read2.setGaps(result.gapsInOtherSequence, this);
        read2.checkGaps();

        contig.minStart = Math.min(read1.getStart(), read2.getStart());
        contig.maxEnd = Math.max(read1.getEnd(), read2.getEnd());

        addContig(contig);
        return true;
    }

    /**
     * The caller must already have set contigIndex to contigs.size(). The range is evaluated, with
     * trimming following ContigEditor.trimEnabled, before the overhang is set and the contig is
     * appended.
     */
    private void addContig(Contig contig) throws DocumentOperationException {
        contig.evaluateRange(this, contig.minStart, contig.maxEnd, ContigEditor.trimEnabled, false, false);
        contig.setOverhang(contig.sequenceCount, this);
        contigs.add(contig);
    }


    public Contig createSingleReadContig(ContigRead read) throws DocumentOperationException {
        // A lone read is placed at 0, forward and ungapped, so the contig spans exactly that read.
        read.start = 0;
        read.reversed = false;
        Contig contig = new Contig(read, readCount);
        contig.contigIndex = contigs.size();
        read.contig = contig;
        read.setGaps(GapList.EMPTY, this);
        contig.minStart = read.getStart();
        contig.maxEnd = read.getEnd();
        addContig(contig);
        return contig;
    }

    public Contig createContig(List<ContigRead> reads) throws DocumentOperationException {
        Contig contig = new Contig(reads, readCount);
        contig.contigIndex = contigs.size();
        addContig(contig);
        return contig;
    }

    public void removeContig(int contigIndex) {
        Contig contig = contigs.get(contigIndex);
        // Takes the contig's count and length back out of the statistics, and also its consensus
        // counters if it was initialised.
        stats.addContigs(-1, contig.isCircular());
        stats.addContigLength(-contig.consensus.length);
        if (contig.initialised) {
            stats.addContigWithConsensus(-1);
            stats.addIncrementalConsensusLength(-contig.consensus.length);
        }
        // move the last contig into the freed slot so removal is constant time
        int maxIndex = contigs.size() - 1;
        if (contigIndex < maxIndex) {
            Contig moved = contigs.get(maxIndex);
            moved.contigIndex = contigIndex;
            contigs.set(contigIndex, moved);
        }
        // Always drops the tail. With five contigs, removing index 1 moves contig 4 into slot 1
        // with contigIndex 1, so list order is not kept.
        contigs.remove(maxIndex);
    }

    public NucleotideSequenceDocument sequenceAt(int sequenceIndex) {
        return sequences.get(sequenceIndex);
    }


    public void setRepeatLength(int index, int repeatLength) {
        if (repeatLength > maxRepeatLength) throw new IllegalArgumentException("repeat length too big for sequence " + index + " got " + repeatLength);
        // Casting wraps values above 127, so 200 is stored as -56.
        repeatLengths[index] = (byte)repeatLength;
    }

    /**
     * Returns 0 when repeat tracking was off at construction and no array exists. Stored bytes are
     * read back in the range 0–255.
     */
    public int getRepeatLength(int index) {
        if (repeatLengths == null) return 0;
        int result = repeatLengths[index];
        // stored as an unsigned byte
        if (result < 0) result += 256;
        return result;
    }
    
    public int getMinOverlap() {
        return minOverlap;
    }

    public int getMaxOverlap() {
        return maxOverlap;
    }

    public boolean isCircular() {
        return circular;
    }

    /**
     * Takes minPercent of cumulativeCount, capped at 100 and raised to 1 when the percent is
     * positive. With 5%: 30 gives 1, 10 gives 0 raised to 1, and 5000 gives 250 capped to 100.
     * When Contig.checksDisabled is set the result is always 0.
     */
    public int minCountFor(int cumulativeCount) {
        int result = Math.min(100, (cumulativeCount * minPercent) / 100);
        if (result == 0 && minPercent > 0) result = 1;
        if (Contig.checksDisabled) result = 0;
        return result;
    }

    /**
     * Same rule as minCountFor using maxPercent, but without the checksDisabled override.
     */
    public int maxCountFor(int cumulativeCount) {
        int result = Math.min(100, (cumulativeCount * maxPercent) / 100);
        if (result == 0 && maxPercent > 0) result = 1;
        return result;
    }

    public void markUsed(ContigRead read) throws DocumentOperationException {
        // A read that is already skipped is not added to cache again.
        if (read.skipped) return;
        try {
            cache.add(read.sequenceIndex);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        read.skipped = true;
        // The mate is only flagged as skipped; its index is not added to cache.
        if (read.mateIndex >= 0 && markReads) {
            reads[read.mateIndex].skipped = true;
        }
    }

    public void onContigAdded(Contig contig) throws DocumentOperationException {
    }

    public void removeRead(ContigRead read) {
        // Reads with no alignment are left untouched, so a repeated call changes nothing.
        if (read.alignment == null) return;
        // Keeps the count of remaining high-scoring paired hits in step with the reads that still
        // have alignments.
        if (read.isHighScoring()) this.stats.pairedHitsLeft--;
        activeReads.remove(read);
        read.setAlignment(null, this, false);
    }

    public boolean hasCutoff() {
        return cutoff < Integer.MAX_VALUE;
    }
}
