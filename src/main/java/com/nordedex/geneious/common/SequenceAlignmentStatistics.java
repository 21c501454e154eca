package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;

import jebl.util.ProgressListener;

/**
 * Pairwise statistics of an alignment as fractions between 0 and 1.
 */
public final class SequenceAlignmentStatistics {
    private SequenceAlignmentStatistics() {
    }

    /**
     * @return the pairwise similarity of the sequences in the alignment (identical residue pairs over all pairs)
     */
    public static SequenceListSummary.PairwiseSimilarity getSimilarity(SequenceAlignmentDocument alignment, ProgressListener progress) {
        return com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics.getSimilarity(alignment, progress);
    }

    /**
     * @return the fraction of alignment columns where all sequences are identical
     */
    public static double getFractionIdentical(SequenceAlignmentDocument alignment, ProgressListener progress) {
        return com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics.getSimilarity(alignment, progress).getFractionIdenticalSites();
    }

    /**
     * @return the similarity of one column given its distinct characters and how often each occurs
     */
    public static double getSimilarity(char[] characters, int[] counts, jebl.evolution.sequences.SequenceType sequenceType) {
        return com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics.getSimilarity(characters, counts, sequenceType);
    }
}
