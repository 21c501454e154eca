/*
 * Registers two identity graphs for sequence alignments with the host plugin framework, one for
 * protein and one for nucleotide alphabets. Both factories are built when the plugin object is
 * created, and getSequenceGraphFactories hands them back together.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

@SuppressWarnings("UnusedDeclaration")
public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * HTML text passed as the description to both factories, so editing it changes the legend of
     * both graphs at once.
     */
    private static final String DESCRIPTION =
            "<html>Mean pairwise identity over all pairs in the column.<br>" +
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
        return "2026.0.1";
    }

    /**
     * Kept alongside getMinimumApiVersion, which names the same major version 4 but as a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array, but it holds the same two factory instances, protein
        // first.
        return new SequenceGraphFactory[] {proteinGraphFactory, nucleotideGraphFactory};
    }

    /**
     * The two factories differ only in alphabet and in the flag given to IdentityGraphCalculator.
     */
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityGraphCalculator(true), false
    );

    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraphCalculator(false), false
    );
}
