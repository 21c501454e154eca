/*
 * Holds the shared state of one assembly run: the reads, the growing contig list, optional
 * per-read weight offsets and repeat lengths, and one column iterator that consensus passes reuse.
 * addContig builds a two-read contig from an overlap, calls its consensus over the covered range
 * and appends it. removeContig drops a contig by moving the last one into its slot. weightAt and
 * getRepeatLength read the optional per-read arrays and fall back to fixed values when those
 * arrays were never allocated.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import unnamed.Aligner;

/**
 * This data allows rapid access to all the stuff required to perform an assembly
 * It should hold everything you need from the reads
 */
class AssemblyContext {
    /**
     * Each contig's index field equals its position in this list; addContig and removeContig both
     * keep that true.
     */
    List<Contig> contigs;
    private final int sequenceCount;
    public Aligner settings;
    public final int minOverlap;
    public final ColumnIterator columns;
    public ReadSequence[] reads;
    public boolean useGaps = true;
    public List<NucleotideSequenceDocument> documents;
    public boolean useQualityWeights = true;
    public int unused = 0;
    public AssemblyOptions options;
    public AssemblyListener listener;
    public static boolean debugLogging = true;
    public static int maxRepeatLength = 255;
    /**
     * One unsigned byte per read, allocated only if debugLogging was on when the context was
     * built.
     */
    private byte[] repeatLengths;
    /**
     * Stays null until the first setWeightOffset call, so runs that never set offsets allocate
     * nothing.
     */
    private int[] weightOffsets = null;
    private int readCount;
    private int maxLength;
    private final boolean isCircular;

    /**
     * sequenceCount comes from reads.length, not from the readCount argument, and sizes every
     * per-read array; a null options falls back to a default AssemblyOptions.
     */
    AssemblyContext(Aligner settings, ReadSequence[] reads, int minOverlap, AssemblyOptions options, boolean includeListener, int readCount, int maxLength, boolean isCircular) {
        this.readCount = readCount;
        this.maxLength = maxLength;

        this.isCircular = isCircular;
        if (options == null) {
            options = new AssemblyOptions();
        }
        this.options = options;
        this.settings = settings;
        this.sequenceCount = reads.length;
        this.minOverlap = minOverlap;
        this.contigs = new ArrayList<Contig>(sequenceCount);
        this.columns = new ColumnIterator(sequenceCount, 10000, 1000, 100);
        this.reads = reads;
        if (includeListener) {
            listener = new AssemblyListener(this);
        }
        if (debugLogging) {
            repeatLengths = new byte[sequenceCount];
        }
    }

    /**
     * The first call allocates the whole offset array; running out of memory there is reported as
     * a DocumentOperationException instead of an Error.
     */
    public void setWeightOffset(int documentIndex, int value) throws DocumentOperationException {
        if (weightOffsets == null) {
            try {
                weightOffsets = new int[sequenceCount];
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + com.nordedex.geneious.common.MemoryMessages.outOfMemoryHint);
            }
        }
        weightOffsets[documentIndex] = value;
    }


    /**
     * Gives weight 1 for every base when quality weights are off; otherwise the read scores its
     * own base, using offset 0 if no offsets were ever set.
     */
    public int weightAt(ReadSequence seq, int position) {
        if (!useQualityWeights) {
            return 1;
        }
        int offset = weightOffsets != null ? weightOffsets[seq.documentIndex] : 0;
        return seq.weight(getDocument(seq.documentIndex), position, offset);
    }

    // makes a new contig with the given sequences in it
    public boolean addContig(ReadSequence s1, ReadSequence s2, ReadOverlap overlap) {
        // s1 anchors the new contig at column 0 and s2 sits overlap.offset columns along; only
        // s1's orientation is taken from the overlap.
        s1.offset = 0;
        s2.offset = overlap.offset;
        s1.forward = overlap.forward;
        Contig contig = new Contig(s1, s2, sequenceCount);
        // The index is read before the add, so it matches the slot the contig lands in.
        contig.index = contigs.size();

        s1.contig = contig;
        s2.contig = contig;

        s1.gaps = overlap.firstGaps;
        s1.refresh();

        s2.gaps = overlap.secondGaps;
        s2.refresh();

        // The contig's bounds span both reads, whichever starts first or ends last.
        contig.minPosition = Math.min(s1.getStart(), s2.getStart());
        contig.maxPosition = Math.max(s1.getEnd(), s2.getEnd());

        contig.callConsensus(this, contig.minPosition, contig.maxPosition, ConsensusCaller.useForwardPass, false, false);
        contig.attach(contig.readCount, this);

        contigs.add(contig);

        // There is no failing path, so the result is always true.
        return true;
    }

    /**
     * Removes in constant time by moving the last contig into the freed slot. For example, with
     * five contigs, removing index 1 moves contig 4 there, sets its index to 1 and drops slot 4.
     * List order is therefore not kept.
     */
    public void removeContig(int finalIndex) {
        int maxIndex = contigs.size() - 1;
        if (finalIndex < maxIndex) {
            Contig contig = contigs.get(maxIndex);
            contig.index = finalIndex;
            contigs.set(finalIndex, contig);
        }
        contigs.remove(maxIndex);
    }

    public NucleotideSequenceDocument getDocument(int index) {
        return this.documents.get(index);
    }

    public void setRepeatLength(int sequenceDocumentIndex, int repeatLength) {
        if (repeatLength > maxRepeatLength) {
            throw new IllegalArgumentException("repeat length too big for sequence " + sequenceDocumentIndex + " got " + repeatLength);
        }
        // Lengths 128 to 255 wrap to negative values in the byte; getRepeatLength undoes this.
        this.repeatLengths[sequenceDocumentIndex] = (byte) repeatLength;
    }

    public int getRepeatLength(int sequenceDocumentIndex) {
        // Reports 0 for every read when the array was never allocated.
        if (repeatLengths == null) {
            return 0;
        }
        int i = repeatLengths[sequenceDocumentIndex];
        // Restores the unsigned value: a stored 200 reads back as -56, and -56 + 256 gives 200.
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    public int getReadCount() {
        return this.readCount;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public boolean isCircular() {
        return this.isCircular;
    }
}
