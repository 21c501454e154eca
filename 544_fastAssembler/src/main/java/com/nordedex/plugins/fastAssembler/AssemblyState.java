/*
 * Holds the mutable state shared while reads are assembled: the contig list, per-read results,
 * caches, an optional pool of stored matches, and per-read repeat lengths and quality overrides.
 * The per-read arrays are sized from the results array and indexed by a read's sequence index.
 * documents must be assigned before getDocument is called, or getQuality with quality enabled.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the state of an assembly
 */
class AssemblyState {
    /**
     * contigs built so far. Compacted as they shrink to reduce memory use
     */
    List<Contig> contigs;

    private final int count;
    public GeneiousBlast blast;
    public final int seedLength;
    public final CacheLevels caches;
    public BatchResult[] results;
    public boolean pairing = true;
    public List<NucleotideSequenceDocument> documents;
    public boolean qualityEnabled = true;
    public int counter = 0;
    public AssemblyStatistics stats;
    public ReadMatcherPool pool;

    /**
     * A null stats argument is replaced with a fresh AssemblyStatistics. The match pool exists
     * only when pooledResults is true, and the repeat array only when trackRepeats is set at
     * construction time.
     */
    AssemblyState(GeneiousBlast blast, BatchResult[] results, int seedLength, AssemblyStatistics stats, boolean pooledResults) {
        if (stats == null) {
            stats = new AssemblyStatistics();
        }
        this.stats = stats;
        this.blast = blast;
        count = results.length;
        this.seedLength = seedLength;
        contigs = new ArrayList<Contig>(count);
        caches = new CacheLevels(count, 10000, 1000, 100);
        this.results = results;
        if (pooledResults) {
            pool = new ReadMatcherPool(this);
        }
        if (trackRepeats) {
            repeats = new byte[count];
        }
    }

    public void setOverride(int index, int value) throws DocumentOperationException {
        // The override array is allocated on first use, and running out of memory for it is
        // reported as a DocumentOperationException rather than an error.
        if (overrides == null) {
            try {
                overrides = new int[count];
            } catch(OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
            }
        }
        overrides[index] = value;
    }

    public int getQuality(BatchResult v, int offset) {
        if (!qualityEnabled) {
            return 1;
        }

        // Reads with no override set pass 0 to getQualityAt; when quality is disabled, every
        // position scores 1.
        int quality = overrides != null ? overrides[v.sequenceIndex] : 0;
        return v.getQualityAt(getDocument(v.sequenceIndex), offset, quality);
    }

    /**
     * Seeds a new contig from two reads: r1 is anchored at contig position 0 and r2 at the match's
     * start offset. The contig's index is the position it will take at the end of the list, and
     * the method always returns true.
     */
    public boolean addContig(BatchResult r1, BatchResult r2, ReadMatch readMatch) {
        r1.contigStart = 0;
        r2.contigStart = readMatch.startOffset;
        r1.reversed = readMatch.reversed;

        Contig contig = new Contig(r1, r2, count);
        contig.index = contigs.size();
        r1.contig = contig;
        r2.contig = contig;
        r1.gaps = readMatch.gaps;
        r1.checkGaps();
        r2.gaps = readMatch.mateGaps;
        r2.checkGaps();
        contig.start = Math.min(r1.getStart(), r2.getStart());
        contig.end = Math.max(r1.getEnd(), r2.getEnd());
        contig.refine(this, contig.start, contig.end, ContigRefiner.gapMoveEnabled, false);
        contig.attach(contig.gapList, this);
        contigs.add(contig);
        return true;
    }

    public void removeContig(int index) {
        // Removes in constant time by moving the last contig into the vacated slot and updating
        // its index, so contig order is not kept but each contig's index stays equal to its list
        // position.
        int last = contigs.size() - 1;
        if (index < last) {
            Contig contig = contigs.get(last);
            contig.index = index;
            contigs.set(index, contig);
        }
        contigs.remove(last);
    }

    public NucleotideSequenceDocument getDocument(int sequenceIndex) {
        return documents.get(sequenceIndex);
    }

    private byte[] repeats;
    public static boolean trackRepeats = true;
    public static int maxRepeat = 255;

    public void setRepeatLength(int seq, int length) {
        if (length > maxRepeat) {
            throw new IllegalArgumentException("repeat length too big for sequence " + seq + " got " + length);
        }
        repeats[seq] = (byte) length;
    }

    public int getRepeatLength(int seq) {
        if (repeats == null) {
            return 0;
        }
        // Lengths are stored as unsigned bytes: 200 is stored as -56 and read back as -56 + 256 =
        // 200, so 255 (maxRepeat) is the largest length that round-trips.
        int val = repeats[seq];
        if (val < 0) {
            val += 256;
        }
        return val;
    }

    private int[] overrides = null;

}
