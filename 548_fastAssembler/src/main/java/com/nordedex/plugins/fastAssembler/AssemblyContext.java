/*
 * Holds the shared state of one assembly run over a fixed array of reads: settings, the store,
 * per-sequence offsets and repeat lengths, and the growing list of D edges. Arrays are sized by
 * the read count given at construction, so every sequence index passed in must lie between 0 and
 * that count minus one. The constructor does not fill the sequences list, so it must be assigned
 * before getScore or getSequence is called. addEdge appends edges and removeEdge removes them, and
 * together they keep each edge's d equal to its position in edges.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import unnamed.v;

class AssemblyContext {
    /**
     * Read only while a context is being built, so changing it later does not affect contexts that
     * already exist.
     */
    public static boolean storeRepeatLengths = true;
    /**
     * 255 is the largest value an unsigned byte slot in repeatLengths can hold.
     */
    public static int maxRepeatLength = 0xFF;

    public v settings;
    private final int sequenceCount;
    public final int minOverlap;
    public final V store;
    public l[] reads;
    public boolean enabled = true;
    public List<NucleotideSequenceDocument> sequences;
    public boolean scoreEnabled = true;
    public int passCount = 0;
    public u config;
    public y tracker;
    List<D> edges;
    private byte[] repeatLengths;
    private int[] offsets = null;
    private int minLength;
    private int maxLength;

    AssemblyContext(v settings, l[] reads, int minOverlap, u config, boolean doTracking, int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        // A null config is replaced by a fresh default u.
        if (config == null) {
            config = new u();
        }
        this.config = config;
        this.settings = settings;
        sequenceCount = reads.length;
        this.minOverlap = minOverlap;
        edges = new ArrayList<D>(sequenceCount);
        store = new V(sequenceCount, 10000, 1000, 100);
        this.reads = reads;
        // Without tracking, tracker stays null.
        if (doTracking) {
            tracker = new y(this);
        }
        if (storeRepeatLengths) {
            repeatLengths = new byte[sequenceCount];
        }
    }

    public void setOffset(int i, int offset) throws DocumentOperationException {

        // Offsets are allocated on first use; until then getScore uses an offset of 0 for every
        // sequence.
        if (offsets == null) {
            try {
                offsets = new int[sequenceCount];
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("Not enough memory for assembly. " + com.nordedex.geneious.common.q.a);
            }
        }
        offsets[i] = offset;
    }

    /**
     * Delegates scoring to the l, passing its sequence and its stored offset, or 0 when no offset
     * has been set; with scoring turned off every call scores 1.
     */
    public int getScore(l calc, int length) {
        if (!scoreEnabled) {
            return 1;
        }
        int offset = offsets != null ? offsets[calc.b_2] : 0;
        return calc.a(getSequence(calc.b_2), length, offset);
    }

    public boolean addEdge(l calc1, l calc2, f calc) {

        calc1.a_3 = 0;
        calc2.a_3 = calc.c_2;
        calc1.c = calc.b;

        D edge = new D(calc1, calc2, sequenceCount);
        // The new edge's index equals its position once it is appended below.
        edge.d = edges.size();


        calc1.a_2 = edge;
        calc2.a_2 = edge;

        calc1.a_4 = calc.a_2;
        calc1.a_3();

        calc2.a_4 = calc.b_2;
        calc2.a_3();

        // The edge spans from the smaller c() to the larger d() of its two ends.
        edge.f = Math.min(calc1.c(), calc2.c());
        edge.g = Math.max(calc1.d(), calc2.d());


        edge.a(this, edge.f, edge.g, F.a, false, false);

        edge.a(edge.e, this);

        edges.add(edge);



        return true;
    }


    /**
     * Removes in constant time by moving the last edge into the gap and updating its d. For
     * example, with five edges, removing index 1 moves edge 4 into slot 1 with d = 1, so list
     * order is not kept. Removing the last index just drops it.
     */
    public void removeEdge(int index) {
        int last = edges.size()-1;
        if (index < last) {
            D last2 = edges.get(last);
            last2.d = index;
            edges.set(index, last2);
        }
        edges.remove(last);
    }


    public NucleotideSequenceDocument getSequence(int sequenceNumber) {
        return sequences.get(sequenceNumber);
    }

    public void setRepeatLength(int i, int repeatLength) {
        if (repeatLength > maxRepeatLength) {
            throw new IllegalArgumentException("repeat length too big for sequence " + i + " got " + repeatLength);
        }
        // Values from 128 to 255 are stored as negative bytes and recovered by getRepeatLength.
        repeatLengths[i] = (byte) repeatLength;
    }
    public int getRepeatLength(int i) {
        // Returns 0 for every sequence when repeat lengths are not being kept.
        if (repeatLengths == null) {
            return 0;
        }
        int repeatLength = repeatLengths[i];
        // Undoes the signed byte wrap: a stored 200 reads back as -56, and -56 + 256 gives 200.
        if (repeatLength < 0) {
            repeatLength = repeatLength + 256;
        }
        return repeatLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
