/*
 * Registers two "Similarity" sequence-graph factories, one for protein and one for nucleotide
 * alignments. Each factory wraps its own SimilarityGraph, built with amino-acid or nucleotide
 * scoring to match its alphabet.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides the similarity graph";
    }

    public String getVersion() {
        return "3.0.6";
    }


    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Returns the two factories made when the plugin was constructed, protein first, so every call
     * gives the same instances.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{proteinFactory, nucleotideFactory};
    }

    /**
     * Passing true makes this SimilarityGraph score with amino-acid tables.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Similarity",
            null,
            true, 25,
            SequenceDocument.Alphabet.PROTEIN,
            new SimilarityGraph(true),
            false);

    /**
     * Passing false selects nucleotide scoring, matching the NUCLEOTIDE alphabet.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Similarity",
            null,
            true, 25,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new SimilarityGraph(false),
            false);
}
