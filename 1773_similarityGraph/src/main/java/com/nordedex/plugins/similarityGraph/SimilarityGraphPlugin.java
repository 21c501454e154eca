/*
 * Registers a plugin supplying two "Identity" alignment graphs, one for protein and one for
 * nucleotide alignments, sharing one HTML description. Each factory is built once at plugin
 * construction around a PairwiseIdentityCalculator whose flag is true for protein, and
 * getSequenceGraphFactories hands both out.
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
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The maximum is a bare major number while the minimum is a finer-grained string; both share
     * major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * The thresholds here are display text only; nothing in this class checks them.
     */
    private static final String IDENTITY_DESCRIPTION =
            "<html>" +
                    "Mean pairwise identity over all pairs in the column.<br>" +
                    "Green: 100% identity<br>" +
                    "Greeny-brown: at least 30% and under 100% identity<br>" +
                    "Red: below 30% identity" +
                    "</html>";

    // Factories are created once per plugin instance and shared by every call
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            IDENTITY_DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new PairwiseIdentityCalculator(true),
            false
    );
    /**
     * Same arguments as the protein factory except the alphabet and the calculator flag.
     */
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            IDENTITY_DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new PairwiseIdentityCalculator(false),
            false
    );

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A fresh array each call, but both entries are the same shared factory instances.
        return new SequenceGraphFactory[] {
                proteinGraphFactory,
                nucleotideGraphFactory
        };
    }
}
