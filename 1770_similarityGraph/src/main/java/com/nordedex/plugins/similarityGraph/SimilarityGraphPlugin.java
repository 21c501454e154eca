/*
 * Supplies the host with two alignment graph factories, one for protein and one for nucleotide
 * alignments, along with the plugin's name, description, version and supported API range. Both
 * factories are created once, when the plugin is constructed, and share one title and description.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * HTML text shared by both factories, so changing it changes both graphs' descriptions.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Returns the same two field instances on every call, with the protein factory first.
        return new SequenceGraphFactory[]{
                proteinGraphFactory,
                nucleotideGraphFactory,
        };
    }

    /**
     * The two factories differ only in alphabet and in the boolean passed to a, which is true here
     * and false for nucleotides.
     */
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true,
            15, SequenceDocument.Alphabet.PROTEIN, new a(true), false);
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true,
            15, SequenceDocument.Alphabet.NUCLEOTIDE, new a(false), false);
}
