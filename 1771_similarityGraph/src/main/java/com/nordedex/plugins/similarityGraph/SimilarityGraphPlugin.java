/*
 * Registers two alignment graphs with the host plugin framework, one for protein alignments and
 * one for nucleotide alignments. Both share the "Identity" name and HTML description and are built
 * through the same factory helper. They differ only in alphabet and in the flag passed to
 * IdentityCalculator. They are created once per plugin instance and handed out together on
 * request.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * The colour bands stated here are only text, since nothing in this class applies them.
     */
    private static final String DESCRIPTION =
            "<html>Mean pairwise identity over all pairs in the column.<br>Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";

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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array but reuses the same two factory instances, so graph state
        // is shared across calls.
        return new SequenceGraphFactory[] {proteinGraphFactory, nucleotideGraphFactory};
    }

    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
        "Identity",
        DESCRIPTION,
        true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityCalculator(true), false
    );

    /**
     * The arguments match the protein factory except for the alphabet and the calculator flag, so
     * any change to shared settings must be made in both places.
     */
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityCalculator(false), false
    );
}
