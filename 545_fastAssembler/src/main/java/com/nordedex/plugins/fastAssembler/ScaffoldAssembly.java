/*
 * Holds the shared state of one scaffolding assembly run: the reads (alignments), the contig list,
 * the seed index, per-read repeat lengths and alignment scores, and the overlap and identity
 * settings that contig code reads. joinNodes, createContig and createContigFromList each set the
 * new contig's index to the current list size and then pass it to addContig, which realigns it,
 * updates statistics and appends it. removeContig keeps the list dense by moving the last contig
 * into the freed slot, so a contig's index can change when another contig is removed. Per-read
 * arrays are indexed by sequenceIndex and sized by the number of nodes given to the constructor.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.aw;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Represents an assembly in scaffolds
 */
 class ScaffoldAssembly {
    List<FastDeNovoAssemblyContig> contigs;
    public GeneiousBlast blast;
    public final int kmerSize;
    public final SeedIndex seedIndex;
    public AssemblyRead[] alignments;
    public boolean cacheEnabled = true;
    public List<NucleotideSequenceDocument> documents;
    public PairedHitTracker pairedHitTracker; // only created when pairs are tracked
    public boolean active = true;
    public int contigCount = 0;
    public AssemblyStatistics statistics;
    public static boolean trackRepeats = true; // disable to save memory
    /**
     * setRepeatLength rejects values above this limit, because each length is stored in one byte;
     * getRepeatLength turns the stored byte back into an unsigned value.
     */
    public static int maxRepeatLength = 255; // can only be 0-255 in a byte
    private final int sequenceCount; // how many sequenceDocuments we are working with
    private byte[] repeatLengths;
    /**
     * Stays null until the first setScore call; until then getScore returns 0 for every read.
     */
    private int[] alignmentScores = null;
    private int minOverlap;
    private int maxOverlap;
    private final boolean allowPaired;
    public final int maxGap;
    private final int minPercentLow;
    private final int minPercentHigh;
    public final boolean allowShortOverlap;
    public final boolean allowContained;
    public final int minAcceptedOverlap;
    public final int maxMismatches;
    public final boolean strictMode;
    public final boolean allowSelfOverlap;
    public final int gapLimit;
    /**
     * When false, scaffolding never pairs a contig with itself, because cachedContigResult returns
     * null if both contigs are the same object.
     */
    public boolean allowSameContig = false;

    public int iterations = 3;
    public final aw usedNodes = new aw(100);
    /**
     * Integer.MAX_VALUE marks that no score has been recorded yet; hasBestScore tests for this
     * value.
     */
    public int bestScore = Integer.MAX_VALUE;
    public TreeSet<AssemblyRead> sortedNodes;
    public final List<List<String>> emptyLists = FineTuner.newListOfLists();
    public AssemblyProgress progress;
    public final boolean verbose;

    ScaffoldAssembly(GeneiousBlast blast, AssemblyRead[] nodes, int kmerSize, boolean trackPairs, int minOverlap, int maxOverlap, boolean allowPaired, int maxGap, int minPercentLow, int minPercentHigh, boolean strictMode, int gapLimit, boolean allowSelfOverlap, boolean allowShortOverlap, boolean allowContained, int minAcceptedOverlap, int maxMismatches, boolean verbose) throws DocumentOperationException {

        this.strictMode = strictMode;
        this.gapLimit = gapLimit;
        this.allowSelfOverlap = allowSelfOverlap;
        this.minPercentLow = minPercentLow;
        this.minPercentHigh = minPercentHigh;
        this.allowShortOverlap = allowShortOverlap;
        this.allowContained = allowContained;
        this.minAcceptedOverlap = minAcceptedOverlap;
        this.maxMismatches = maxMismatches;
        this.verbose = verbose;

        // A non-negative override on FastDeNovoAssemblyContig takes precedence over the maxGap
        // argument.
        this.maxGap = FastDeNovoAssemblyContig.maxGapOverride >= 0 ? FastDeNovoAssemblyContig.maxGapOverride : maxGap; // if set in code

        this.minOverlap = minOverlap;
        this.maxOverlap = maxOverlap;
        this.allowPaired = allowPaired;

        this.statistics = new AssemblyStatistics(nodes.length, blast);
        this.blast = blast;
        this.sequenceCount = nodes.length;

        this.kmerSize = kmerSize;

        // Running out of memory here is rethrown as a DocumentOperationException, so the operation
        // fails with a reportable error instead of an Error.
        try {
            this.contigs = new ArrayList<FastDeNovoAssemblyContig>(sequenceCount);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }

        this.seedIndex = new SeedIndex(sequenceCount, 10000, 1000, 100);
        statistics.seedIndexMemory = seedIndex.memoryUsage();

        this.alignments = nodes;

        // Without pair tracking this field stays null, so callers must check it before use.
        if (trackPairs) {
            this.pairedHitTracker = new PairedHitTracker(this);
        }

        // Uses one byte per sequence, which is why the memory recorded for repeats equals
        // sequenceCount.
        if (trackRepeats) {
            repeatLengths = new byte[sequenceCount];
            statistics.repeatMemory = sequenceCount;
        }
    }

    public void setScore(int sequenceIndex, int score) throws DocumentOperationException {
        // The score array is created only on first use; the recorded memory is 4 bytes per int
        // times sequenceCount.
        if (alignmentScores == null) {
            try {
                alignmentScores = new int[sequenceCount];
                statistics.scoreMemory = 4L * sequenceCount;
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + ErrorUtilities.f);
            }
        }
        alignmentScores[sequenceIndex] = score;
    }

    public int scoreNode(AssemblyRead node, int referenceLength) {
        // When the assembly is inactive every node gets the fixed score 1, without reading its
        // document or stored score.
        if (!active) {
            return 1;
        }
        return node.score(getDocument(node.sequenceIndex), referenceLength, getScore(node));
    }

    public int getScore(AssemblyRead node) {
        return alignmentScores != null ? alignmentScores[node.sequenceIndex] : 0;
    }

    public FastDeNovoAssemblyContig getContig(int contigIndex) {
        // An index of -1 means the read is in no contig, so null is returned instead of indexing
        // the list.
        if (contigIndex == -1) {
            return null;
        }

        return contigs.get(contigIndex);
    }

    /**
     * @param node1      node first in contig
     * @param node2      node second in contig
     * @param combData   blast data with overlap
     */
    public boolean joinNodes(AssemblyRead node1, AssemblyRead node2, ContigBlastResult combData) throws DocumentOperationException {

        // node1 anchors the new contig at offset 0 and node2 is placed at the relative position
        // from the overlap result, with the orientation flag taken from the same result.
        node1.offset = 0;
        node2.offset = combData.relativePosition;
        node1.reversed = combData.reverse;

        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(node1, node2, this.sequenceCount);
        // This index matches the contig's list position only because addContig appends it at the
        // end.
        contig.index = contigs.size();

        node1.contig = contig;
        node2.contig = contig;

        // write sequences out based on overlap information
        node1.setAlignment(combData.firstAlignment, this);
        // Bounds are refreshed after each alignment is set, so the span below is the union of both
        // reads, e.g. node1 at 0..100 and node2 at 70..180 give a contig of 0..180.
        node1.updateBounds();
        node2.setAlignment(combData.secondAlignment, this);
        node2.updateBounds();

        contig.start = Math.min(node1.start(), node2.start());
        contig.end = Math.max(node1.end(), node2.end());

        addContig(contig);

        return true;
    }

    private void addContig(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        int minimumOverlap = FineTuner.minOverlaps;
        contig.realign(this, contig.start, contig.end, minimumOverlap, false, 1);
        contig.updateStatistics(contig.nodeCount, this);
        contigs.add(contig);
    }

    public FastDeNovoAssemblyContig createContig(AssemblyRead node) throws DocumentOperationException {

        node.offset = 0;
        node.reversed = false;

        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(node, this.sequenceCount);
        contig.index = contigs.size();
        node.contig = contig;

        node.setAlignment(com.nordedex.geneious.common.a.a.c, this);
        contig.start = node.start();
        contig.end = node.end();

        addContig(contig);

        return contig;
    }

    public FastDeNovoAssemblyContig createContigFromList(List<AssemblyRead> nodeList) throws DocumentOperationException {

        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(nodeList, this.sequenceCount);
        contig.index = contigs.size();
        addContig(contig);

        return contig;
    }

    public void removeContig(int contigIndex) {
        // Statistics are reduced using the removed contig before the swap below overwrites the
        // local variable.
        FastDeNovoAssemblyContig contig = contigs.get(contigIndex);
        statistics.addContigs(-1, contig.isDisabled());
        statistics.addContigLength(-contig.consensus.length);
        if (contig.tracked) {
            statistics.addTrackedContigs(-1);
            statistics.addTrackedLength(-contig.consensus.length);
        }
        int lastIndex = contigs.size() - 1;

        // Swap-remove: with 5 contigs, removing index 1 moves the contig at index 4 into slot 1,
        // sets its index to 1, then drops the last slot, so no other elements shift.
        if (contigIndex < lastIndex) {
            contig = contigs.get(lastIndex);
            contig.index = contigIndex;
            contigs.set(contigIndex, contig);
        }

        contigs.remove(lastIndex);
    }

    public NucleotideSequenceDocument getDocument(int sequenceIndex) {
        return documents.get(sequenceIndex);
    }

    public void setRepeatLength(int sequenceIndex, int repeatLength) {
        if (repeatLength > maxRepeatLength) {
            throw new IllegalArgumentException("repeat length too big for sequence " + sequenceIndex + " got " + repeatLength);
        }
        repeatLengths[sequenceIndex] = (byte) repeatLength;
    }

    public int getRepeatLength(int sequenceIndex) {
        if (repeatLengths == null) {
            return 0;
        }
        int r = repeatLengths[sequenceIndex];
        // Lengths above 127 were stored as negative bytes; for example 200 is stored as -56 and
        // restored as -56 + 256 = 200.
        if (r < 0) {
            r = r + 256; // make byte unsigned
        }
        return r;
    }

    public int getMinOverlap() {
        return minOverlap;
    }

    public int getMaxOverlap () {
        return maxOverlap;
    }

    public boolean isPaired() {
        return allowPaired;
    }

    public int minOverlapForLength(final int length) {
        // For example, length 50 at 30 percent gives 15, and length 500 gives 150, capped to 100;
        // length 2 gives 0, which is raised to 1 so a non-zero percentage always requires some
        // overlap. The global ignoreMinOverlap flag forces 0.
        int o = Math.min(100, length * minPercentLow / 100);
        if (o == 0 && minPercentLow > 0) {
            o = 1;
        }
        if (FastDeNovoAssemblyContig.ignoreMinOverlap) {
            o = 0;
        }
        return o;
    }

    public int minIdentityForLength(final int length) {
        // Same calculation as minOverlapForLength but using minPercentHigh, with no global flag to
        // force 0.
        int o = Math.min(100, length * minPercentHigh / 100);
        if (o == 0 && minPercentHigh > 0) {
            o = 1;
        }
        return o;
    }

    public void markUsed(AssemblyRead node) throws DocumentOperationException {

        // Only the first call for a read records its sequenceIndex in usedNodes; later calls do
        // nothing.
        if (!node.used) {
            try {
                usedNodes.c(node.sequenceIndex);
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }

            node.used = true;

            // also mark the paired node as used
            if (node.pairedIndex >= 0 && cacheEnabled) {
                AssemblyRead pair = alignments[node.pairedIndex];
                pair.used = true;
            }
        }
    }

    /**
     * Empty hook, called when a contig changes; it has no effect here.
     */
    public void onContigChanged(FastDeNovoAssemblyContig contig) throws DocumentOperationException {
    }

    public void removeNode(AssemblyRead node) {
        // Only a read that still has a best hit is taken out of sortedNodes and has its hit
        // cleared; a paired hit also lowers the remaining paired-hit count, and a negative count
        // throws.
        if (node.bestHit != null) {
            if (node.isPairedHit()) {
                statistics.pairedHitsLeft--;
                if (statistics.pairedHitsLeft < 0) {
                    throw new IllegalStateException("statistics.pairedHitsLeft=" + statistics.pairedHitsLeft);
                }
            }
            sortedNodes.remove(node);
            node.setBestHit(null, this, false);
        }
    }

    public boolean hasBestScore() {
        return bestScore < Integer.MAX_VALUE;
    }
}
