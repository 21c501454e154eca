/*
 * Registers identity graphs for sequence alignments with the host plugin framework. Two factories
 * share one name and description and differ only in alphabet and in the flag passed to their
 * SimilarityGraphCalculator. The host gets both through getSequenceGraphFactories.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Provides identity graphs for protein and nucleotide alignments.
 */
public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * HTML text shown for both graphs, giving three color bands: exactly 100%, from 30% up to
     * below 100%, and below 30%.
     */
    private static final String IDENTITY_DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity</html>";

    @Override
    public String getName() {
        return "Similarity graph";
    }

    @Override
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Builds a new array on each call, but it holds the same two factory instances.
        return new SequenceGraphFactory[] {proteinGraphFactory, nucleotideGraphFactory};
    }

    /**
     * Instance fields are set up when the plugin is constructed, before any method call can read
     * them. The protein calculator takes true and the nucleotide one takes false.
     */
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true,
            15, SequenceDocument.Alphabet.PROTEIN, new SimilarityGraphCalculator(true), false);
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true,
            15, SequenceDocument.Alphabet.NUCLEOTIDE, new SimilarityGraphCalculator(false), false);


}
