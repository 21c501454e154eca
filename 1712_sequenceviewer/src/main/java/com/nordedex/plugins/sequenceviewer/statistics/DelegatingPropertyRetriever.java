/*
 * Presents a chosen subset of a delegate retriever's sequences, possibly reordered, as a list with
 * its own numbering. delegateSequenceIndex maps each local index to a delegate index, and
 * sequenceIndexInverse maps delegate indexes back, holding -1 for delegate sequences outside the
 * subset. Most per-sequence queries translate the index and forward the call. Alignment-wide
 * values come from the delegate unchanged. The end-gaps manager is built from the local sequences.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.Arrays;

public class DelegatingPropertyRetriever extends SequenceGraph.SequencePropertyRetriever {
    private SequenceGraph.SequencePropertyRetriever delegate;
    /**
     * Element i is the delegate index of local sequence i; its length is the local sequence count.
     */
    private int[] delegateSequenceIndex;
    /**
     * Sized to the delegate's sequence count; each slot holds the local index or -1.
     */
    private int[] sequenceIndexInverse;
    private EndGapsManager endGapsManager;
    private SequenceCharSequence[] sequences;

    /**
     * Constructs a DelegatingPropertyRetriever. You give it an array of sequences, a delegate PropertyRetriever and
     * a mapping from the sequence index in you sequences array, to the sequence index in the delegate's array.
     */
    public DelegatingPropertyRetriever(SequenceCharSequence[] sequences, SequenceGraph.SequencePropertyRetriever delegate, int[] delegateSequenceIndex) {
        this.sequences = sequences;
        // Each local sequence needs exactly one delegate index, otherwise IllegalArgumentException
        // is thrown.
        if (sequences.length != delegateSequenceIndex.length)
            throw new IllegalArgumentException();

        this.delegate = delegate;
        this.delegateSequenceIndex = delegateSequenceIndex;
        sequenceIndexInverse = new int[delegate.getNumberOfSequences()];
        Arrays.fill(sequenceIndexInverse, -1);
        // A delegate of 5 sequences with mapping {3,0} gives the inverse {1,-1,-1,0,-1}. If two
        // local indexes map to the same delegate index, the later one wins, and an out-of-range
        // delegate index throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < delegateSequenceIndex.length; i++)
            sequenceIndexInverse[delegateSequenceIndex[i]] = i;
    }

    @Override
    public int getMateExpectedDistance(int sequenceIndex) {
        return delegate.getMateExpectedDistance(toDelegateIndex(sequenceIndex));
    }

    @Override
    public int getMateIndex(int seqIndex) {
        return delegate.getMateIndex(toDelegateIndex(seqIndex));
    }

    @Override
    public PairedReadManager getImmutablePairedReadManager() {
        return delegate.getImmutablePairedReadManager();
    }

    private int toDelegateIndex(int index) {
        // -1 passes through unchanged in both directions, so "no sequence" stays -1.
        if (index == -1) return index;
        return delegateSequenceIndex[index];
    }

    private int toLocalIndex(int index) {
        if (index == -1) return index;
        return sequenceIndexInverse[index];
    }

    @Override
    public String getSequenceName(int seq) {
        return delegate.getSequenceName(toDelegateIndex(seq));
    }

    @Override
    public boolean isReferenceSequnece(int seq) {
        return delegate.isReferenceSequnece(toDelegateIndex(seq));
    }

    @Override
    public int getReferenceSequenceIndex() {
        // The delegate's reference index is mapped back, giving -1 when the reference sequence is
        // not part of this subset.
        return toLocalIndex(delegate.getReferenceSequenceIndex());
    }

    @Override
    public boolean isTrimmed(int seq, int column) {
        return delegate.isTrimmed(toDelegateIndex(seq), column);
    }

    @Override
    public int getLeadingTrimLength(int seq) {
        return delegate.getLeadingTrimLength(toDelegateIndex(seq));
    }

    @Override
    public int getTrailingTrimLength(int seq) {
        return delegate.getTrailingTrimLength(toDelegateIndex(seq));
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int seq) {
        return delegate.getNucleotideGraph(toDelegateIndex(seq));
    }

    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return delegate.getAlphabet();
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        // Built once on first use from the local sequences and then reused.
        if (endGapsManager == null) {
            endGapsManager = new EndGapsManager(sequences, 256);
        }
        return endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        return delegate.getSequenceCharSequence(toDelegateIndex(sequenceIndex));
    }

    @Override
    public int getNumberOfSequences() {
        // The local count, which can be smaller than the delegate's.
        return delegateSequenceIndex.length;
    }

    @Override
    public boolean isCircularSequence(int index) {
        return delegate.isCircularSequence(toDelegateIndex(index));
    }

    @Override
    public boolean isReversedSequence(int index) {
        return delegate.isReversedSequence(toDelegateIndex(index));
    }

    public SequenceListSummary getSequenceListSummary() {
        // The delegate's summary is not used; callers get null.
        return null;
    }

    @Override
    public int getMaximumSequenceLength() {
        // Returned untranslated, so it reflects every delegate sequence and not just the subset.
        return delegate.getMaximumSequenceLength();
    }

    @Override
    public int getCircularAlignmentLength() {
        return delegate.getCircularAlignmentLength();
    }

    @Override
    public int getNumberOfMappedLocations(int sequenceIndex) {
        return delegate.getNumberOfMappedLocations(toDelegateIndex(sequenceIndex));
    }

    @Override
    public int getMappingQuality(int sequenceIndex) {
        return delegate.getMappingQuality(toDelegateIndex(sequenceIndex));
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        // Alignment-wide settings like this one are forwarded with no index translation.
        return delegate.isFreeEndGapAlignment();
    }
}
