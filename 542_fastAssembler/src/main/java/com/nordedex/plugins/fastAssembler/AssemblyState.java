/*
 * Holds the shared, mutable state of one assembly pass: the growing contig list, the segment array
 * indexed by sequence id, and per-sequence scores and repeat lengths. join, createContig and
 * createContigFrom each give the new contig an index equal to the current list size, then lay it
 * out, merge it and append it through addContig, so each contig's index matches its list slot.
 * removeContig keeps that true by moving the last contig into the freed slot. The scores array is
 * only allocated on the first setScore call. sequences and activeSegments are not set here and
 * must be assigned before getSequence or removeSegment are used.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

//state of entire intermediate assembly
class AssemblyState {
    //build up a set of contigs by gradually adding sequences during overlap detection part of assembly
    List<FastDeNovoAssemblyContig> contigs;

    /**
     * Equals segments.length; sizes every per-sequence array, so valid sequence ids run from 0 to
     * sequenceCount-1.
     */
    private final int sequenceCount;
    public GeneiousBlast blast;
    public final AssemblyStatistics stats;
    public OverlapFinder joiner;
    public boolean trimEnds = true;

    public Segment[] segments;

    public List<NucleotideSequenceDocument> sequences;

    public boolean scoringEnabled = true;

    public final RepeatIndex repeatIndex;

    public int nextId = 0;

    /**
     * Stays null until the first setScore call; until then getScore reports 0 for every segment.
     */
    private int[] scores = null;

    public static boolean repeatTracking = true;
    /**
     * Must stay below 256 because lengths are stored in one byte each and read back as unsigned in
     * getRepeatLength.
     */
    public static int MAX_REPEAT_LENGTH = 255;   //max number of bases to remember for repeat (must be < 256)

    /**
     * Only allocated when repeatTracking is true at construction; getRepeatLength then returns 0,
     * and setRepeatLength needs this array to exist.
     */
    private byte[] repeatLengths;

    /**
     * Filled from the constructor's minKmerCount and trimMult arguments; the lowThreshold and
     * highThreshold arguments go to lowPercent and highPercent instead.
     */
    private int lowThreshold, highThreshold;
    private final boolean pairedEnabled;

    public final int maxSegments;
    private final int lowPercent;
    private final int highPercent;
    public final boolean allowOverhang;
    public final boolean allowContainment;
    public final int maxMismatches, minMatches;
    public final boolean allowLinear;
    public final boolean allowCircular;

    public final int maxBlastHits;

    public final int seedLength;

    public boolean allowSelfOverlap = false;

    public int minSupport = 3;

    public final IntArrayList visitedSegments = new IntArrayList(100);  //list of the sequence id's of the segments that have been visited

    /**
     * Integer.MAX_VALUE marks "not yet set", which is what hasMinDistance tests for.
     */
    public int minDistance = Integer.MAX_VALUE;

    public TreeSet<Segment> activeSegments;

    public final List<List<String>> sequenceLists = AssemblyUtilities.newList();

    @SuppressWarnings({"unchecked"})
    AssemblyState(GeneiousBlast blast, Segment[] segments, int seedLength, boolean overlap, int minKmerCount, int trimMult, boolean needPeak, int maxSequences, int lowThreshold, int highThreshold, boolean linear, int maxBlastHits, boolean allowCircular, boolean allowOverhang, boolean allowContainment, int maxMismatches, int minMatches) throws DocumentOperationException {
        this.allowLinear = linear;
        this.maxBlastHits = maxBlastHits;
        this.allowCircular = allowCircular;
        this.lowPercent = lowThreshold;
        this.highPercent = highThreshold;
        this.allowOverhang = allowOverhang;
        this.allowContainment = allowContainment;
        this.maxMismatches = maxMismatches;
        this.minMatches =minMatches;
        // A non-negative forced value replaces the caller's maxSequences.
        if(FastDeNovoAssemblyContig.FORCED_MAX_SEGMENTS >= 0)
            maxSequences = FastDeNovoAssemblyContig.FORCED_MAX_SEGMENTS;
        this.maxSegments = maxSequences;
        this.lowThreshold = minKmerCount;
        this.highThreshold = trimMult;
        this.pairedEnabled = needPeak;
        this.stats = new AssemblyStatistics(segments.length, blast);
        this.blast = blast;
        this.sequenceCount = segments.length;
        this.seedLength = seedLength;
        // Preallocating one slot per sequence can exhaust memory on large inputs; the error is
        // rethrown as a DocumentOperationException so the operation fails cleanly.
        try {
            contigs = new ArrayList<FastDeNovoAssemblyContig>(sequenceCount);
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error);
        }
        repeatIndex = new RepeatIndex(sequenceCount, 10000, 1000, 100);
        stats.repeatIndexBytes = repeatIndex.size();
        this.segments = segments;
        //create an overlap finder on this
        if(overlap) {
            // joiner stays null when overlap is false.
            this.joiner = new OverlapFinder(this);
        }
        if(repeatTracking) {
            repeatLengths = new byte[sequenceCount];
            stats.repeatLengthBytes = sequenceCount;
        }
    }

    public void setScore(int sequenceId, int value) throws DocumentOperationException {
        if(scores == null) {
            try {
                scores = new int[sequenceCount];
                // Records 4 bytes per int entry in the memory statistics.
                stats.scoreBytes = 4L * sequenceCount;
            } catch (OutOfMemoryError error) {
                throw new DocumentOperationException("Not enough memory for assembly. " + ErrorUtilities.OUT_OF_MEMORY_ADVICE);
            }
        }
        scores[sequenceId] = value;
    }

    /**
     * Returns a fixed 1 when scoring is off; otherwise the segment computes its score from its
     * sequence, the given value and its stored score.
     */
    public int scoreSegment(Segment id, int good) {
        if(!scoringEnabled)
            return 1;  //scoring disabled
        NucleotideSequenceDocument seq1 = getSequence(id.sequenceId);
        return id.computeScore(seq1, good, getScore(id));
    }

    public int getScore(Segment segment) {
        return scores != null ? scores[segment.sequenceId] : 0;
    }

    public FastDeNovoAssemblyContig getContig(int contigId) {
        // -1 stands for "no contig" and yields null rather than an index error.
        if(contigId == -1) return null;
        return contigs.get(contigId);
    }

    public boolean join(Segment segment1, Segment segment2, ContigBlastResult result) throws DocumentOperationException {
        // segment1 anchors the new contig at offset 0, segment2 sits at the offset from the
        // overlap result, and the result's reversal flag is applied to segment1.
        segment1.offset = 0;
        segment2.offset = result.offset;
        segment1.reversed = result.reversed;
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(segment1, segment2, sequenceCount);
        // Set before addContig appends the contig, so it equals the contig's final position in the
        // list.
        contig.index = contigs.size();
        segment1.contig = contig;
        segment2.contig = contig;

        //make sure new contig is properly aligned
        segment1.place(result.firstPlacement, this);
        segment1.finishPlacement();

        segment2.place(result.secondPlacement, this);
        segment2.finishPlacement();

        // The contig spans from the smaller start to the larger end of its two segments, which
        // addContig passes to layout.
        contig.minStart = Math.min(segment1.start(), segment2.start());
        contig.maxEnd = Math.max(segment1.end(), segment2.end());

        addContig(contig);
        return true;
    }

    private void addContig(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        // Layout runs over the contig's current bounds and merging follows it; only after both
        // does the contig enter the list.
        contig.layout(this, contig.minStart, contig.maxEnd, AssemblyUtilities.DEFAULT_LAYOUT, false, 1);
        contig.mergeAt(contig.segmentCount, this);
        contigs.add(contig);
    }

    public FastDeNovoAssemblyContig createContig(Segment segment) throws DocumentOperationException {
        segment.offset = 0;
        segment.reversed = false;
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(segment, sequenceCount);
        contig.index = contigs.size();
        segment.contig = contig;
        segment.place(com.nordedex.plugins.fastAssembler.Placement.DEFAULT, this);
        contig.minStart = segment.start();
        contig.maxEnd = segment.end();
        addContig(contig);
        return contig;
    }

    public FastDeNovoAssemblyContig createContigFrom(List<Segment> segments) throws DocumentOperationException {
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(segments, sequenceCount);
        contig.index = contigs.size();
        addContig(contig);
        return contig;
    }

    //removes the contig by moving the last contig into its slot
    public void removeContig(int index) {
        // Statistics are reduced first, while the removed contig's base count and closed and
        // circular flags can still be read.
        FastDeNovoAssemblyContig chopped = contigs.get(index);
        boolean closed = chopped.isClosed();
        stats.updateContig(-1, closed);
        stats.addBases(-chopped.bases.length);
        if(chopped.circular) {
            stats.updateCircular(-1);
            stats.addCircularBases(-chopped.bases.length);
        }

        int lastIndex = contigs.size()-1;
        // Example: with contigs [A,B,C,D], removing index 1 moves D into slot 1 and relabels it,
        // giving [A,D,C]. This avoids shifting later entries, but the moved contig's index
        // changes. Removing the last index just drops it.
        if(index < lastIndex) {
            FastDeNovoAssemblyContig lastContig = contigs.get(lastIndex);
            lastContig.index = index;
            contigs.set(index, lastContig);
        }
        contigs.remove(lastIndex);
    }

    public NucleotideSequenceDocument getSequence(int id) {
        return sequences.get(id);
    }

    //length of repeat so far, max tracked is 255
    public void setRepeatLength(int sequenceId, int lengthSoFar) {
        // Anything above MAX_REPEAT_LENGTH would not fit the unsigned byte encoding.
        if(lengthSoFar > MAX_REPEAT_LENGTH)
            throw new IllegalArgumentException("repeat length too big for sequence " + sequenceId + " got " + lengthSoFar);
        repeatLengths[sequenceId] = (byte) lengthSoFar;
    }

    public int getRepeatLength(int sequenceId) {
        if(repeatLengths == null) return 0;
        int answer = repeatLengths[sequenceId];
        // Undoes the signed byte cast: a stored 200 reads back as -56, and adding 256 restores
        // 200.
        if(answer < 0) answer += 256;
        return answer;
    }

    public int getLowThreshold() {
        return lowThreshold;
    }

    public int getHighThreshold() {
        return highThreshold;
    }

    public boolean isPairedEnabled() {
        return pairedEnabled;
    }

    /**
     * Example: totalLength 1000 at 5% gives 50, and the result is capped at 100. totalLength 10 at
     * 5% rounds to 0 and is raised to 1. SKIP_MIN_PERCENT then forces 0, overriding both.
     */
    public int lowPercentOf(int totalLength) {
        int absValue = Math.min(100, totalLength * lowPercent / 100);
        if(absValue == 0 && lowPercent > 0)
            absValue = 1;   //non-zero percentage never gets rounded down to zero
        if(FastDeNovoAssemblyContig.SKIP_MIN_PERCENT)
            absValue = 0;
        return absValue;
    }

    public int highPercentOf(int totalLength) {
        // Same as lowPercentOf but without the SKIP_MIN_PERCENT override.
        int absValue = Math.min(100, totalLength * highPercent / 100);
        if(absValue == 0 && highPercent > 0)
            absValue = 1;   //non-zero percentage never gets rounded down to zero
        return absValue;
    }

    public void markVisited(Segment segment) throws DocumentOperationException {
        // The visited flag stops a sequence id from being recorded twice in visitedSegments.
        if(!segment.visited) {
            try {
                visitedSegments.add(segment.sequenceId);
            } catch(OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            segment.visited = true;
            // The mate only gets its flag set and is not added to visitedSegments, so a later
            // markVisited on the mate adds nothing.
            if(segment.mateIndex >= 0 && trimEnds) {
                //also mark mate as visited to keep them in step
                Segment mate = segments[segment.mateIndex];
                mate.visited = true;
            }
        }
    }

    /**
     * Empty hook; a contig change currently triggers no work here.
     */
    public void onContigChanged(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
    }

    public void removeSegment(Segment sharedSegment) {
        // Segments with no reference are not tracked, so there is nothing to undo.
        if(sharedSegment.reference == null) return;
        if(sharedSegment.isPaired()) {
            // Each paired segment removed uses up one paired hit; a negative count means more were
            // removed than were counted.
            stats.pairedHitsLeft--;
            if(stats.pairedHitsLeft < 0)
                throw new IllegalStateException("statistics.pairedHitsLeft=" + stats.pairedHitsLeft);
        }

        // Taken out of activeSegments before its reference is cleared.
        activeSegments.remove(sharedSegment);
        sharedSegment.setReference(null, this, false);
    }

    public boolean hasMinDistance() {
        return minDistance < Integer.MAX_VALUE;
    }

}
