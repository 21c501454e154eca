package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;

import java.util.Collection;

import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Gives the pairwise similarity of the sequences of a set, by index, for building a matrix.
 */
interface SimilarityGetter {

    /**
     * @return the number of sequences; indices run from 0 to this minus one
     */
    int getSequenceCount();

    /**
     * @return the similarity of the sequences at the two indices
     * @throws CalculationFailedException if it can't be calculated
     */
    SequenceListSummary.PairwiseSimilarity getSimilarity(int index1, int index2, ProgressListener progressListener) throws CalculationFailedException;

    /**
     * @return one taxon per sequence, in index order
     */
    Collection<Taxon> getTaxa();
}
