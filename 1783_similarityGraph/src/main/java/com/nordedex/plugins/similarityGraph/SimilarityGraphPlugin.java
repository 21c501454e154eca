/*
 * Provides two alignment graph factories labelled "Identity", one for protein and one for
 * nucleotide alphabets, which share one colour-band description. getSequenceGraphFactories hands
 * both to the host, protein first.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by both factories; the three bands cover every identity value, since exactly 30%
     * falls in the middle band and only 100% is green.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * This minimum names a release within major version 4, the same major version returned as the
     * maximum.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array, but it always holds the same two factory instances.
        return new SequenceGraphFactory[]{proteinFactory, nucleotideFactory};
    }

    /**
     * Created once per plugin instance; the two factories differ only in alphabet and the flag
     * passed to a.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN, new a(true), false);
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new a(false), false);
}
