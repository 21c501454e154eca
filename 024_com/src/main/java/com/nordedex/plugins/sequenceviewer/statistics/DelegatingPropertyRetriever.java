package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.Arrays;

/**
 * This class allows us to construct SequenceGraphs over a subset of sequences in an existing SequenceGraph
 */
public class DelegatingPropertyRetriever extends SequenceGraph.SequencePropertyRetriever {
    private SequenceGraph.SequencePropertyRetriever delegate;
    private int[] sequenceIndexMap;
    private int[] inverseIndexMap;
    private EndGapsManager endGapsManager;
    private SequenceCharSequence[] sequences;

    /**
     *
     * @param sequenceSubset The subset of sequences this will represent
     *
     * @param delegate The original entire property retriever
     * @param sequenceIndexMap A map of indices of the given sequences to the indices they represent in the underlying property retriever
     */
    public DelegatingPropertyRetriever(SequenceCharSequence[] sequenceSubset, SequenceGraph.SequencePropertyRetriever delegate, int[] sequenceIndexMap) {
        sequences = sequenceSubset;
        // Each subset entry needs exactly one original index, so the two arrays must be the same
        // length.
        if(sequenceSubset.length != sequenceIndexMap.length) {
            throw new IllegalArgumentException();
        }
        this.delegate = delegate;
        this.sequenceIndexMap = sequenceIndexMap;

        // The inverse map covers every sequence in the delegate. Originals left out of the subset
        // stay -1. For example, sequenceIndexMap {4,1} over 5 sequences gives {-1,1,-1,-1,0}. If
        // an original index appears twice, the later subset position wins. An index outside the
        // delegate's range throws ArrayIndexOutOfBoundsException.
        inverseIndexMap = new int[delegate.getNumberOfSequences()];
        Arrays.fill(inverseIndexMap, -1);
        for(int i=0; i < sequenceIndexMap.length; ++i) {
            inverseIndexMap[sequenceIndexMap[i]] = i;
        }
    }

    /**
     * Converts an index in our representation to an index in the underlying property retriever
     * @param sequenceIndex Index in this property retriever
     * @return Index into the underlying fully represented property retriever
     */
    private int toOriginalIndex(int sequenceIndex) {
        // -1 is passed through unchanged rather than used as an array index, so a "no sequence"
        // index keeps its meaning.
        if(sequenceIndex == -1) {
            return sequenceIndex;
        }
        return this.sequenceIndexMap[sequenceIndex];
    }

    /**
     * Converts an index in the underlying representation to an index in our representation
     *
     * @param originalIndex Index into the underlying fully represented property retriever
     * @return Index in our representation
     */
    private int toSubsetIndex(int originalIndex) {
        // -1 passes through here too. Any other original index that is not in the subset also
        // comes back as -1.
        if(originalIndex == -1) {
            return originalIndex;
        }
        return this.inverseIndexMap[originalIndex];
    }

    @Override
    public String getSequenceName(int sequenceIndex) {
        return this.delegate.getSequenceName(toOriginalIndex(sequenceIndex));
    }

    @Override
    public boolean isReferenceSequnece(int sequenceIndex) {
        return this.delegate.isReferenceSequnece(toOriginalIndex(sequenceIndex));
    }

    @Override
    public int getReferenceSequenceIndex() {
        // Gives -1 when the delegate's reference sequence is not part of this subset.
        return toSubsetIndex(this.delegate.getReferenceSequenceIndex());
    }

    @Override
    public boolean isTrimmed(int sequenceIndex, int residueIndex) {
        return this.delegate.isTrimmed(toOriginalIndex(sequenceIndex), residueIndex);
    }

    @Override
    public int getLeadingTrimLength(int sequenceIndex) {
        return this.delegate.getLeadingTrimLength(toOriginalIndex(sequenceIndex));
    }

    @Override
    public int getTrailingTrimLength(int sequenceIndex) {
        return this.delegate.getTrailingTrimLength(toOriginalIndex(sequenceIndex));
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
        return this.delegate.getNucleotideGraph(toOriginalIndex(sequenceIndex));
    }

    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return this.delegate.getAlphabet();
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        if(endGapsManager == null) {
            // Built lazily and cached from the subset's own sequences, not the delegate's, so end
            // gaps reflect only the sequences shown here.
            endGapsManager = new EndGapsManager(sequences, 256);
        }
        return endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        return this.delegate.getSequenceCharSequence(toOriginalIndex(sequenceIndex));
    }

    @Override
    public int getNumberOfSequences() {
        // The count is the subset size, so valid indices for this retriever are 0 to length - 1.
        return this.sequenceIndexMap.length;
    }

    @Override
    public boolean isCircularSequence(int sequenceIndex) {
        return this.delegate.isCircularSequence(toOriginalIndex(sequenceIndex));
    }

    @Override
    public boolean isReversedSequence(int sequenceIndex) {
        return this.delegate.isReversedSequence(toOriginalIndex(sequenceIndex));
    }

    /**
     * Always returns null, so callers get no summary for a subset.
     */
    public SequenceListSummary getSequenceListSummary() {
        return null;
    }

    @Override
    public int getMaximumSequenceLength() {
        // Taken from the delegate, so this is the maximum over every sequence, not just the
        // subset.
        return this.delegate.getMaximumSequenceLength();
    }

    @Override
    public int getCircularAlignmentLength() {
        return this.delegate.getCircularAlignmentLength();
    }

    @Override
    public int getNumberOfMappedLocations(int mappedLocation) {
        // The argument is translated as a sequence index into the delegate's numbering.
        return this.delegate.getNumberOfMappedLocations(toOriginalIndex(mappedLocation));
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return delegate.isFreeEndGapAlignment();
    }
}
