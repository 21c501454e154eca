/*
 * Supplies two alignment graphs, one for protein and one for nucleotide alignments, both titled
 * Identity and sharing one description. Each factory is built once per plugin instance by the
 * platform's alignment-graph helper. The two differ only in alphabet and in the flag passed to
 * PairwiseIdentityCalculator, and both are returned when the platform asks for graph factories.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Both factories share this text, so an edit changes the description of both graphs.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Field initializers run when the plugin is constructed, so both factories already exist
        // here even though they are declared below; each call returns a new array holding the same
        // two instances, protein first.
        return new SequenceGraphFactory[] {
                proteinGraphFactory, nucleotideGraphFactory
        };
    }


    /**
     * The calculator flag is true here and false for the nucleotide graph; every other argument is
     * the same.
     */
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new PairwiseIdentityCalculator(true),

            false);

    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new PairwiseIdentityCalculator(false),
            false);
}
