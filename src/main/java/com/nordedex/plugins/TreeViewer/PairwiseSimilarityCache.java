/*
 * Computes the similarity of two alignment sequences on demand and keeps each result, so a pair is
 * calculated at most once. The constructor captures the sequences, their taxa, the sequence type
 * and the free-end-gap setting. On its first call, getPairwiseSimilarity allocates an n×n cache.
 * Each later call returns the stored entry, or computes it with SequenceAlignmentStatistics and
 * stores it under both index orders. All of this runs while holding one lock.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Calculates the pairwise similarity between sequences of an alignment and caches the results.
 **/

public class PairwiseSimilarityCache implements SimilarityGetter {

    private final List<SequenceCharSequence> sequences = new ArrayList<>();
    /**
     * Stays null until the first lookup, so building the cache costs no matrix memory until a
     * similarity is requested.
     */
    private SequenceListSummary.PairwiseSimilarity[][] similarityCache;

    private final List<Taxon> taxa = new ArrayList<>();
    /**
     * Guards the cache; the calculation itself also runs under this lock, so other callers wait
     * until it finishes.
     */
    private final Object lock = new Object();
    private final boolean freeEndGaps;
    private final SequenceType sequenceType;

    public PairwiseSimilarityCache(SequenceAlignmentDocument alignment) {
        this.freeEndGaps = alignment.isFreeEndGapAlignment();
        sequenceType = alignment.getSequenceType();
        for (SequenceDocument seq : alignment.getSequences()) {
            sequences.add(seq.getCharSequence());
            taxa.add(Taxon.getTaxon(seq.getName()));
        }
    }

    /**
     *
     * @param index1 an index
     * @param index2 another index
     * @throws CalculationFailedException if there is not enough memory to hold the results
     */
    public SequenceListSummary.PairwiseSimilarity getPairwiseSimilarity(int index1, int index2, ProgressListener progress) throws CalculationFailedException {
        synchronized(lock) {
            if(similarityCache == null) {
                try {
                    similarityCache = new SequenceListSummary.PairwiseSimilarity[sequences.size()][sequences.size()];
                } catch(Throwable ex) { // out of memory
                    throw new CalculationFailedException("Not enough free memory to calculate matrix");
                }
            }

            // A null entry means the pair has not been computed yet.
            if(similarityCache[index1][index2] != null) {
                return similarityCache[index1][index2];
            }

            final CharSequence sequence1 = sequences.get(index1);
            final CharSequence sequence2 = sequences.get(index2);
            // The range covers every column of the first sequence.
            SequenceListSummary.PairwiseSimilarity result = SequenceAlignmentStatistics.getPairwiseSimilarity(new CharSequence[]{sequence1, sequence2}, sequenceType, 0, sequence1.length(), progress, freeEndGaps);
            similarityCache[index1][index2] = result;
            // The result is stored under the swapped indices too, so asking for (j, i) after (i,
            // j) is answered from the cache.
            similarityCache[index2][index1] = result;
            return result;
        }
    }

    public SequenceListSummary.PairwiseSimilarity getSimilarity(int index1, int index2, ProgressListener progress) throws CalculationFailedException {
        return getPairwiseSimilarity(index1, index2, progress);
    }

    public int getSequenceCount() {
        return sequences.size();
    }

    public Collection<Taxon> getTaxa() {
        return taxa;
    }

    public int getAlignmentLength() {
        // Reads the first sequence, so this fails on an alignment with no sequences.
        return sequences.get(0).length();
    }
}
